package app.ui;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.zalvivex.community.CommunityActivity;

/** Receives the single location fix, stops further updates and looks the city up off the UI thread. */
public final class LocationCallback implements LocationListener {
    public final CommunityActivity activity;
    public final MultiTaskRunnable cancelUpdates;

    public LocationCallback(CommunityActivity activity, MultiTaskRunnable cancelUpdates) {
        this.activity = activity;
        this.cancelUpdates = cancelUpdates;
    }

    @Override
    public void onLocationChanged(Location location) {
        cancelUpdates.run();
        // onDestroy shuts the executor down; a late fix is then dropped.
        if (!activity.locationExecutor.isShutdown()) activity.locationExecutor.execute(new MultiTaskRunnable(activity, location, 2));
    }

    // Abstract before API 30, so they must be present on older devices.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
