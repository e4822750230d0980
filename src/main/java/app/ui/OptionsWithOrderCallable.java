/*
 * Requests payment options and then the current order, one after the other, and returns the
 * options object with the order added under the key order. An absent order adds no key, since put
 * with null removes it.
 */
package app.ui;


import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class OptionsWithOrderCallable
        implements Callable {

    public final PaymentManager api;

    public OptionsWithOrderCallable(PaymentManager api) {
        this.api = api;
    }

    @Override
    public final Object call() throws Exception {

        PaymentManager holder = this.api;
        JSONObject data = holder.request("options", null);
        Object order = holder.request("orders/current", null).opt("order");
        data.put("order", order);
        return data;
    }
}
