// Stand-in for the Alipay security RPC report result model (remote service, not rebuilt).
package com.alipay.tscenter.biz.rpc.report.general.model;

public class DataReportResult {
    public boolean success;
    public String resultCode;
}
