/*
 * Asks the payment client for the JSON at path on whatever thread calls it. When includeChannels
 * is set, it also fetches "options" and copies that response's "channels" array into the payload.
 */
package app.ui;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChannelFetchCallable implements Callable {
    public final PaymentManager client;
    public final String path;
    public final boolean includeChannels;

    public ChannelFetchCallable(PaymentManager client, String path, boolean includeChannels) {
        this.client = client;
        this.path = path;
        this.includeChannels = includeChannels;
    }

    @Override
    public final Object call() throws Exception {
        PaymentManager paymentManager = client;
        JSONObject payload = paymentManager.request(path, null);
        // A second request is made here. If the options response has no "channels" array,
        // optJSONArray gives null and put leaves the payload without that key.
        if (includeChannels)
            payload.put("channels", paymentManager.request("options", null).optJSONArray("channels"));
        return payload;
    }
}
