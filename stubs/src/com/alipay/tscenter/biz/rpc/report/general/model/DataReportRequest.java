// Stand-in for the Alipay security RPC report request model (remote service, not rebuilt).
package com.alipay.tscenter.biz.rpc.report.general.model;

public class DataReportRequest {
}
