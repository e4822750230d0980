package app.ui;

import android.content.Context;

/** Ids a pay page hands over through its bridge ("tid"), kept encrypted in SecurePrefs. */
public final class TrackingClient {
    public final Context context;

    TrackingClient(Context context) {
        this.context = context;
    }

    public static TrackingClient getInstance(Context context) {
        return new TrackingClient(context);
    }

    public void put(String key, String value) {
        SecurePrefs.saveSecureValue(context, key, value);
    }
}
