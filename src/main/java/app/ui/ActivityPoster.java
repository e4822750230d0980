/*
 * Delivers an API result to the UI thread by wrapping it, with the activity and the refresh flag,
 * in ResultRunnable mode 0.
 */
package app.ui;

import com.zalvivex.memory.MainActivity;

public final class ActivityPoster {
    public final MainActivity activity;
    public final boolean refresh;

    public ActivityPoster(MainActivity activity, boolean refresh) {
        this.activity = activity;
        this.refresh = refresh;
    }

    public final void post(ApiResult result) {
        activity.runOnUiThread(new ResultRunnable(activity, result, refresh, 0));
    }
}
