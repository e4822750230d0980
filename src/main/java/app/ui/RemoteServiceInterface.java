/*
 * Marker Binder interface for a remote service that adds no methods beyond IInterface.
 */
package app.ui;

import android.os.IInterface;

public interface RemoteServiceInterface extends IInterface {
}
