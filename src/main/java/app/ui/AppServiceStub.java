/*
 * Abstract Binder base implementing RemoteService, with default transaction code zero.
 */
package app.ui;

import android.os.Binder;

public abstract class AppServiceStub extends Binder implements RemoteService {
    public static final int TRANSACTION_DEFAULT = 0;
}
