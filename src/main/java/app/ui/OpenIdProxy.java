package app.ui;

import android.os.IBinder;

/** The OpenID service of another process, reached through its binder. */
public final class OpenIdProxy implements RemoteService {
    public IBinder binder;

    @Override
    public IBinder asBinder() {
        return binder;
    }
}
