// Stand-in for the Alipay mobile RPC client's settings (remote service, not rebuilt): keeps the gateway URL.
package com.alipay.android.phone.mrpc.core;

public class ab {
    public String url;

    public void a(String url) {
        this.url = url;
    }
}
