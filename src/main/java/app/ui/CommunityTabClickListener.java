/*
 * Click handler for the community screen that either leaves for another main-app screen or
 * switches the feed tab, depending on mode. In the feed-tab case the local-city tab needs a known
 * city first, so it sets a pending flag and requests location permission or a location fix instead
 * of loading the feed.
 */
package app.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.zalvivex.community.CommunityActivity;

public final class CommunityTabClickListener implements View.OnClickListener {
    public final int mode;
    public final CommunityActivity activity;
    public final String section;

    public CommunityTabClickListener(CommunityActivity activity, String section, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.section = section;
    }

    @Override public void onClick(View ignored) {
        CommunityActivity activity = this.activity;
        String section = this.section;
        // Mode 0 handles the bottom navigation; any other mode selects a feed tab.
        if (mode == 0) {
            // Clicking the community section itself does nothing, and the mall entry only shows a
            // notice.
            if (!"community".equals(section)) {
                if ("mall".equals(section)) {
                    Toast.makeText(activity, "严选商城正在施工中\uD83D\uDEA7敬请期待", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    // The wanted screen goes along as an extra, and clear-top with single-top
                    // reuses an existing main activity instead of stacking a new one.
                    intent.setClassName(activity.getPackageName(), "com.zalvivex.memory.MainActivity");
                    intent.putExtra("com.xunbei.mgprj.OPEN_SCREEN", section);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(intent);
                    // Zero animations are set both after starting the activity and after finish,
                    // so neither the enter nor the exit transition plays.
                    activity.overridePendingTransition(0, 0);
                    activity.finish();
                    activity.overridePendingTransition(0, 0);
                }
            }
            return;
        }
        activity.activeTab = section;
        if ("同城".equals(section) && TextUtils.isEmpty(activity.getCity())) {
            activity.locationPending = true;
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request code 3102 is returned with the permission result so the activity can
                // match it to this request.
                activity.requestPermissions(
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        3102);
            } else {
                activity.requestLocation();
            }
            return;
        }
        // Any other tab, or the city tab once a city is known, switches to the feed section.
        activity.switchSection("feed", true);
    }
}
