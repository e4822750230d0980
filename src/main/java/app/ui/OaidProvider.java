/*
 * Looks up a device advertising identifier through a system OpenID service, if the providing
 * package is installed. The first call probes the package version and records the outcome in the
 * static `Analytics` flags. Later calls reuse those flags through `checked`. The lookup binds the
 * service when needed, then queries it while holding the shared `AppHolder.shared` client. Callers
 * get null for a null context or an unsupported device, and an empty string when binding or the
 * query fails.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.RemoteException;

public final class OaidProvider implements ContextLabelProvider {
    public boolean checked;

    @Override
    public String resolveLabel(Context context) {
        if (context == null) {
            return null;
        }
        // The probe runs once per instance. Its result lives in static fields, so it is also
        // visible to other code that reads `Analytics`.
        if (!checked) {
            Context appContext = context.getApplicationContext();
            boolean supported = false;
            try {
                PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo("com.heytap.openid", 0);
                // The package counts as present only with a version code of at least 1. API 28 and
                // later read the long version code, and older releases read the int field. A
                // missing package throws NameNotFoundException and leaves `supported` false.
                if (Build.VERSION.SDK_INT >= 28 ? packageInfo != null && packageInfo.getLongVersionCode() >= 1L
                        : packageInfo != null && packageInfo.versionCode >= 1) {
                    supported = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Analytics.oaidSupported = supported;
            Analytics.oaidInitialized = true;
            checked = true;
        }
        boolean initialized = Analytics.oaidInitialized;
        if (!initialized) {
            throw new RuntimeException("SDK Need Init First!");
        }
        if (!Analytics.oaidSupported) {
            return null;
        }
        if (!initialized) {
            throw new RuntimeException("SDK Need Init First!");
        }
        AppState client = AppHolder.shared;
        Context applicationContext = context.getApplicationContext();
        String oaid;
        // Locking the shared client makes concurrent callers bind and query one at a time.
        synchronized (client) {
            // Binding blocks for up to 3 seconds below, so calls from the main thread are rejected
            // outright.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("Cannot run on MainThread");
            }
            if (client.service == null) {
                // Bind the OpenID service and wait up to 3 seconds for the connection
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.heytap.openid", "com.heytap.openid.IdentifyService"));
                intent.setAction("action.com.heytap.openid.OPEN_ID_SERVICE");
                // The wait runs only if `bindService` accepted the request. It ends after 3000 ms
                // at most, or sooner if `client.lock` is notified. An interrupt is logged and then
                // treated like a timeout.
                if (applicationContext.bindService(intent, client.connection, Context.BIND_AUTO_CREATE)) {
                    synchronized (client.lock) {
                        try {
                            client.lock.wait(3000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // If the service still isn't connected after the wait, the result is an empty
                // string rather than null.
                if (client.service == null) {
                    oaid = "";
                } else {
                    try {
                        oaid = client.queryOaid(applicationContext);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        oaid = "";
                    }
                }
            } else {
                try {
                    oaid = client.queryOaid(applicationContext);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    oaid = "";
                }
            }
        }
        // Returns the id from `queryOaid` when the service answers. Otherwise it returns an empty
        // string, because a RemoteException is also mapped to "".
        return oaid;
    }
}
