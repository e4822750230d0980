/*
 * Reports whether a permission is granted to the current binder caller or, outside a binder call,
 * to this process.
 */
package app.ui;

import android.content.Context;
import android.content.pm.PackageManager;

public abstract class PermissionUtils {
    public static boolean check(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
