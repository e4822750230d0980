package app.ui;

import android.os.IBinder;

/** The device-id service of another process, reached through its binder. */
public final class DeviceIdProxy implements RemoteCallback {
    public IBinder binder;

    @Override
    public IBinder asBinder() {
        return binder;
    }
}
