package app.ui;

import android.net.ConnectivityManager;

/** A network callback of the SDK code together with the manager it is registered with. */
public class NetworkHolder extends ConnectivityManager.NetworkCallback {
    public ConnectivityManager connectivityManager;
}
