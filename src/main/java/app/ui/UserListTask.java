/*
 * A Runnable whose work is chosen by mode. Mode 0 requests the current user's following or
 * followers list from the community API and builds FollowUser objects. It wraps the outcome in a
 * FollowState and posts it with the dialog and list container through runOnUiThread to a
 * ShareRunnable. Every other mode hides a progress view and, when following is false, sets an
 * aspect frame's ratio from the loaded image's intrinsic size. The fields are reused with types
 * that depend on the mode.
 */
package app.ui;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvivex.community.CommunityActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UserListTask implements Runnable {
    public final int mode;
    public final KeyEvent.Callback target;
    public final boolean following;
    public final KeyEvent.Callback view;
    public final ViewGroup container;
    public UserListTask(KeyEvent.Callback target, boolean following, KeyEvent.Callback view, ViewGroup container, int mode) {
        this.mode = mode;
        this.target = target;
        this.following = following;
        this.view = view;
        this.container = container;
    }
    @Override
    public final void run() {
        switch (mode) {
            case 0: {
        CommunityActivity activity = (CommunityActivity) target;
        Dialog dialog = (Dialog) view;
        LinearLayout list = (LinearLayout) container;
        // The local copy of following picks the path segment "following" or "followers". That same
        // flag is forwarded to ShareRunnable.
        boolean following = this.following; FollowState state;
        try {HttpResponse response = activity.communityStore.requestWithRefresh("GET", "/api/v1/community/me/" + CommunityApiClient.encodeSegment(following ? "following" : "followers"), null);
            // Any status outside 200 to 299 gives a failed state. Its text comes from the server's
            // error message, or the fallback text when there is none.
            if (response.status < 200 || response.status >= 300) state = new FollowState(false, response.errorMessage("用户列表同步失败"), null, 1);
            else {ArrayList<FollowUser> users = new ArrayList<FollowUser>(); JSONArray array = response.body.optJSONArray("users");
                // A missing "users" array still gives a successful state with an empty list.
                // Non-object entries are skipped.
                if (array != null) {for (int index = 0; index < array.length(); index++) {JSONObject object = array.optJSONObject(index);
                        if (object == null) continue;
                        FollowUser user = new FollowUser(); user.id = ""; user.nickname = ""; user.colorHex = "#3B302A";
                        user.id = object.optString("id", ""); user.nickname = object.optString("nickname", "猫狗盆用户");
                        // Missing fields fall back to an empty id, a default nickname and a
                        // default colour. The avatar index is clamped to 0 to 19, so 25 becomes 19
                        // and -3 becomes 0.
                        user.colorHex = object.optString("nickname_color", "#3B302A"); user.avatar = Math.max(0, Math.min(19, object.optInt("avatar", 0)));
                        user.following = object.optBoolean("following", false); users.add(user);}}
                state = new FollowState(true, "", users, 1);}}
        catch (Exception error) {state = new FollowState(false, "暂时无法连接服务器", null, 1);}
        activity.runOnUiThread(new ShareRunnable(activity, dialog, list, state, following));
                return;
            }
            case 1: {
        TextView progress = (TextView) target;
        progress.setVisibility(View.GONE);
                if (!following) {
                    ImageView image = (ImageView) view;
                    // The check needs a drawable with positive width and height, so the division
                    // below never divides by zero.
                    if (image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() > 0 && image.getDrawable().getIntrinsicHeight() > 0) {
                        float ratio = (float) image.getDrawable().getIntrinsicWidth() / (float) image.getDrawable().getIntrinsicHeight();
                        AspectFrameLayout imageFrame = (AspectFrameLayout) container;
                        // The ratio is width over height with a floor of 0.2. A 300 by 2000 image
                        // gives 0.15, which is raised to 0.2.
                        imageFrame.aspectRatio = Math.max(0.2f, ratio);
                        imageFrame.requestLayout();
                    }
                }
                return;
            }
            // Matches mode 1 exactly, so any mode other than 0 behaves like mode 1.
            default: {
                TextView progress = (TextView) target;
        progress.setVisibility(View.GONE);
                if (!following) {
                    ImageView image = (ImageView) view;
                    if (image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() > 0 && image.getDrawable().getIntrinsicHeight() > 0) {
                        float ratio = (float) image.getDrawable().getIntrinsicWidth() / (float) image.getDrawable().getIntrinsicHeight();
                        AspectFrameLayout imageFrame = (AspectFrameLayout) container;
                        imageFrame.aspectRatio = Math.max(0.2f, ratio);
                        imageFrame.requestLayout();
                    }
                }
            }
        }
    }
}
