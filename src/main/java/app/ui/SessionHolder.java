package app.ui;

import android.content.Context;

/** The application context of the payment SDK code, set when its pay page opens. */
public final class SessionHolder {
    static final SessionHolder instance = new SessionHolder();
    public Context context;

    public static SessionHolder getInstance() {
        return instance;
    }
}
