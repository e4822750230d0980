/*
 * Touch listener that records the finger's Y position on down in a one-element array. On up, it
 * refreshes the community feed when the finger moved up at least 64 dp while the feed section is
 * active, the scroll view can't scroll further down and no load is running. It returns false so
 * the ScrollView still handles every touch itself.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import com.zalvivex.community.CommunityActivity;

public final class FeedPullListener implements View.OnTouchListener {
    public final CommunityActivity activity;
    /**
     * Keeps the down position between events. A one-element array lets the final field hold
     * mutable state.
     */
    public final float[] touchStartY;
    public final ScrollView scrollView;

    public FeedPullListener(CommunityActivity activity, float[] touchStartY, ScrollView scrollView) {
        this.activity = activity;
        this.touchStartY = touchStartY;
        this.scrollView = scrollView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        CommunityActivity activity = this.activity;
        int action = event.getActionMasked();
        float[] touchStartY = this.touchStartY;
        if (action == MotionEvent.ACTION_DOWN) {
            touchStartY[0] = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Upward swipe at the bottom of the feed triggers a refresh
            float pullDistance = touchStartY[0] - event.getY();
            // Example at 3 px per dp: 64 dp is 192 px. A swipe from y 900 to y 700 gives 200 px
            // and refreshes, while 900 to 720 gives 180 px and does not.
            if ("feed".equals(activity.currentSection) && pullDistance >= activity.dpToPx(64.0f) && !this.scrollView.canScrollVertically(1) && !activity.loadingMore) {
                Toast.makeText(activity, "正在刷新社区动态…", Toast.LENGTH_SHORT).show();
                activity.loadFeed(false);
            }
        }
        return false;
    }
}
