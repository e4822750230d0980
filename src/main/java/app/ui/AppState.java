/*
 * Asks a bound OpenID service for this package's OAID over a raw Binder call; the service field
 * must be set, through the connection, before queryOaid runs.
 */
package app.ui;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** The process's client of the bound OpenID service (AppHolder.shared). */
public final class AppState {
    public final Object lock = new Object();
    public RemoteService service;
    public final ServiceConnection connection = new OpenIdServiceConnection(this);

    /** Asks the bound service for this app's OAID. */
    public String queryOaid(Context context) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.heytap.openid.IOpenID");
            data.writeString(context.getPackageName());
            // readException rethrows any error the service wrote before its string answer.
            service.asBinder().transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
