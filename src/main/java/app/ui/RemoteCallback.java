/*
 * Declares no methods beyond those inherited from IInterface.
 */
package app.ui;

import android.os.IInterface;

public interface RemoteCallback extends IInterface {
}
