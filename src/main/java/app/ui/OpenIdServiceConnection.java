/*
 * Binder callback that turns the connected service into a RemoteService on the shared AppState. It
 * then wakes one thread waiting on that state's lock.
 */
package app.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

public final class OpenIdServiceConnection implements ServiceConnection {
    public final AppState holder;

    public OpenIdServiceConnection(AppState holder) {
        this.holder = holder;
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        AppState openIdHolder = this.holder;
        RemoteService service = null;
        if (binder != null) {
            // The in-process implementation is used when the binder returns one of the right type.
            // Otherwise the raw binder is wrapped in an OpenIdProxy.
            IInterface localInterface = binder.queryLocalInterface("com.heytap.openid.IOpenID");
            if (localInterface == null || !(localInterface instanceof RemoteService)) {
                OpenIdProxy openIdProxy = new OpenIdProxy();
                openIdProxy.binder = binder;
                service = openIdProxy;
            } else {
                service = (RemoteService) localInterface;
            }
        }
        // service is assigned before notify, so a woken waiter can read it. A null binder leaves
        // it null.
        openIdHolder.service = service;
        synchronized (this.holder.lock) {
            // notify wakes only one waiter on the lock.
            this.holder.lock.notify();
        }
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName name) {
        this.holder.service = null;
    }
}
