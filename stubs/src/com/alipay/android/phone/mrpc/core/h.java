// Stand-in for the Alipay mobile RPC factory (remote service, not rebuilt): it hands out no
// working remote service, so every caller takes its "no service" path.
package com.alipay.android.phone.mrpc.core;

import android.content.Context;

public class h {
    public h(Context context) {
    }

    public <T> T a(Class<T> service, ab settings) {
        return null;
    }
}
