/*
 * Runnable with two jobs picked by mode. Mode 0 syncs the chosen avatar of a CommunityActivity to
 * the server and posts the outcome to that activity's UI thread as MultiTaskRunnable mode 4. Any
 * other mode scrolls a ScrollView to vertical offset scrollY. The view field holds the activity or
 * the ScrollView, and scrollY doubles as the avatar value in mode 0.
 */
package app.ui;

import android.view.KeyEvent;
import android.widget.ScrollView;

import com.zalvivex.community.CommunityActivity;

import org.json.JSONObject;

public final class ScrollOrSyncTask implements Runnable {

    public final KeyEvent.Callback view;
    public final int scrollY;

    public final int mode;

    public ScrollOrSyncTask(KeyEvent.Callback view, int scrollY, int mode) {
        this.mode = mode;
        this.view = view;
        this.scrollY = scrollY;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                CommunityActivity communityActivity = (CommunityActivity) this.view;
                CommunityApiClient communityApiClient = communityActivity.communityStore;
                // In mode 0, scrollY carries the value sent as the "avatar" JSON field.
                int avatar = this.scrollY;
                ApiResult apiResult;
                try {
                    apiResult = communityApiClient.requestForResult(
                            "POST",
                            "/api/v1/community/me/avatar",
                            new JSONObject().put(
                                    "avatar",
                                    avatar
                            ),
                            "头像同步失败"
                    );
                } catch (Exception e) {
                    // Any failure, including building the JSON body, becomes a failed result with
                    // the same message, so the UI update below still runs.
                    apiResult = new ApiResult(false, "头像同步失败");
                }

                communityActivity.runOnUiThread(new MultiTaskRunnable(
                        communityActivity, apiResult, 4
                ));
                return;

            default:
                ((ScrollView) this.view).scrollTo(0, this.scrollY);
       }
    }
}
