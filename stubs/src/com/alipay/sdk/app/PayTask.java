// Stand-in for the Alipay SDK's PayTask (a billing service, not rebuilt): it starts nothing and
// always answers unpaid, so the app falls back to asking its own server about the order.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        // 6001: not paid (never "9000").
        result.put("resultStatus", "6001");
        result.put("memo", "payment SDK not bundled");
        result.put("result", "");
        return result;
    }
}
