/*
 * Sends the like request for one post and turns each outcome into an ActionResult holding success,
 * message, liked state and like count. LikeResultRunnable receives that result with the post, the
 * liked flag given at construction and the list position.
 */
package app.ui;

import com.zalvivex.community.CommunityActivity;

import org.json.JSONObject;

/**
 * Sends the like request and always hands an ActionResult to the UI thread, whether it succeeds
 * or fails.
 */
public final class LikePostTask implements Runnable {
    public final CommunityActivity activity;
    public final Post post;
    public final boolean liked;
    public final int position;

    public LikePostTask(CommunityActivity activity, Post post, boolean liked, int position) {
        this.activity = activity;
        this.post = post;
        this.liked = liked;
        this.position = position;
    }

    @Override
    public final void run() {
        CommunityActivity activity = this.activity;
        CommunityApiClient communityStore = activity.communityStore;
        Post post = this.post;
        String id = post.id;
        ActionResult result = null;
        HttpResponse response = null;
        try {
            // The post id is path-encoded before it goes into the URL, and an empty JSON object is
            // sent as the body.
            response = communityStore.requestWithRefresh("POST", "/api/v1/community/posts/" + CommunityApiClient.encodeSegment(id) + "/like", new JSONObject());
        } catch (Exception e) {
            result = new ActionResult(false, "网络连接失败，请稍后重试", false, 0);
        }
        // Result is still null only when the request returned, so response is read only on this
        // path.
        if (result == null) {
            JSONObject resultJson = response.body;
            try {
                int statusCode = response.statusCode;
                // Any status outside 2xx becomes a failure whose text comes from errorMessage,
                // with the given fallback.
                if (statusCode < 200 || statusCode >= 300) {
                    result = new ActionResult(false, response.errorMessage("点赞失败，请稍后重试"), false, 0);
                } else {
                    // Missing fields default to not liked and a count of 0.
                    boolean liked = resultJson.optBoolean("liked", false);
                    result = new ActionResult(true, "", liked, resultJson.optInt("likeCount", 0));
                }
            } catch (Exception e) {
                result = new ActionResult(false, "网络连接失败，请稍后重试", false, 0);
            }
        }
        activity.runOnUiThread(new LikeResultRunnable(activity, result, post, this.liked, position));
    }
}
