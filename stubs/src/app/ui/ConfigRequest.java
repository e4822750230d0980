// Stand-in for the web cashier's config request to Alipay's server (remote service, not rebuilt):
// there is no config gateway to reach, so it never yields a response.
package app.ui;

import android.content.Context;

public final class ConfigRequest {
    public final int version;

    public ConfigRequest(int version) {
        this.version = version;
    }

    public ResponseData fetch(SessionInfo session, Context context, String body) {
        Analytics.logEvent(session, "net", "configUnavailable", String.valueOf(version));
        return null;
    }
}
