/*
 * Fetches a dynamic config on a runnable, merges the response body into the shared DynamicConfig
 * and stores the config's JSON form in preferences. It then records an analytics event tagged with
 * the env flag and owner value. Failures are logged, so run never throws.
 */
package app.ui;

import android.content.Context;

import org.json.JSONObject;

public final class CashierConfigTask implements Runnable {
    public final DynamicConfig order;
    public final SessionInfo context;
    public final Context sandbox;
    public final boolean env;
    public final int owner;

    public CashierConfigTask(DynamicConfig order, SessionInfo context, Context sandbox, boolean env, int owner) {
        this.order = order;
        this.context = context;
        this.sandbox = sandbox;
        this.env = env;
        this.owner = owner;
    }

    @Override
    public final void run() {
        DynamicConfig order = this.order;
        SessionInfo context = this.context;
        try {
            // A null response skips the merge, the save and the analytics record.
            ResponseData cmd = new ConfigRequest(1).fetch(context, this.sandbox, "");
            if (cmd != null) {
                String content = (String) cmd.body;
                DynamicConfig.update(order, context, content);
                // A failed save is logged here, so the analytics record below still runs.
                try {
                    JSONObject obj = order.toJson();
                    Prefs.putString(SessionHolder.getInstance().context, "alipay_cashier_dynamic_config", obj.toString(), null);
                } catch (Exception e) {
                    LogUtil.printError(e);
                }
                Analytics.record(context, "offcfg|" + this.env + "|" + this.owner);
            }
        } catch (Throwable t) {
            LogUtil.printError(t);
        }
    }
}
