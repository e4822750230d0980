package app.ui;

import android.content.SharedPreferences;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Creates the Alipay order, or gets the pending one back: requestId makes the call idempotent. The
 * stored id is dropped once the order is paid or closed, so the next purchase gets a new one.
 */
public final class AlipayRequest implements Callable {
    public final String requestId, key;
    public final PaymentManager paymentManager;
    public final SharedPreferences prefs;

    public AlipayRequest(String requestId, PaymentManager paymentManager, SharedPreferences prefs, String key) {
        this.requestId = requestId;
        this.paymentManager = paymentManager;
        this.prefs = prefs;
        this.key = key;
    }

    @Override
    public Object call() throws Exception {
        JSONObject reply = paymentManager.request("orders", new JSONObject().put("channel", "alipay").put("requestId", requestId));
        JSONObject order = reply.optJSONObject("order");
        String state = order == null ? "" : order.optString("state");
        if ("PAID".equals(state) || "CLOSED".equals(state)) {
            prefs.edit().remove(key).apply();
        }
        return reply;
    }
}
