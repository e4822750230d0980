/*
 * Performs a community action off the UI thread, toggling follow on the post's author when mode is
 * 0 and otherwise favoriting the post, then posts the ActionResult to the activity's UI thread
 * through CommunityResultTask. The previous flag is not read here; it is passed unchanged to that
 * task together with the post, and the task's last argument is 1 for the follow branch and 0 for
 * the favorite branch.
 */
package app.ui;

import com.zalvivex.community.CommunityActivity;

import org.json.JSONObject;

public final class FavoriteTask implements Runnable {
    public final int mode;

    public final CommunityActivity activity;
    public final Post post;
    public final boolean previous;


    public FavoriteTask(CommunityActivity activity, Post post, boolean previous, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.post = post;
        this.previous = previous;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                final CommunityActivity communityActivity = this.activity;
                final CommunityApiClient communityStore = communityActivity.communityStore;
                final Post post = this.post;
                final ActionResult result = communityStore.toggleFollow(post.authorId);
                final boolean wasFollowing = this.previous;
                communityActivity.runOnUiThread(new CommunityResultTask(communityActivity, result, post, wasFollowing, 1));
                break;
            default:
                final CommunityActivity activity = this.activity;
                final CommunityApiClient client = activity.communityStore;
                final Post favoritePost = this.post;
                final String id = favoritePost.id;
                ActionResult favoriteResult;
                try {
                    // The post id is path-encoded before being placed in the URL, and the request
                    // body is an empty JSON object.
                    HttpResponse response = client.requestWithRefresh(
                            "POST",
                            "/api/v1/community/posts/" + CommunityApiClient.encodeSegment(id) + "/favorite",
                            new JSONObject());
                    // Any status outside 200 to 299 becomes a failure carrying the server's error
                    // message or a fixed fallback; success reads saved from the body, false if
                    // absent.
                    favoriteResult = response.status < 200 || response.status >= 300
                            ? new ActionResult(false, response.errorMessage("\u6536\u85cf\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"), false, 0)
                            : new ActionResult(true, "", response.body.optBoolean("saved", false), 0);
                } catch (Exception unused) {
                    // Any exception from the request yields a failure with a fixed message instead
                    // of propagating out of run.
                    favoriteResult = new ActionResult(false, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", false, 0);
                }
                final boolean previous = this.previous;
                activity.runOnUiThread(new CommunityResultTask(activity, favoriteResult, favoritePost, previous, 0));
                break;
        }
    }
}
