package app.ui;

import android.widget.Toast;

import com.zalvivex.community.CommunityActivity;

public final class LikeResultRunnable implements Runnable {
    public final CommunityActivity activity;
    public final ActionResult result;
    public final Post post;
    public final boolean wasLiked;
    public final int previousLikeCount;

    public LikeResultRunnable(final CommunityActivity activity, final ActionResult result,
                       final Post post, final boolean wasLiked, final int previousLikeCount) {
        this.activity = activity;
        this.result = result;
        this.post = post;
        this.wasLiked = wasLiked;
        this.previousLikeCount = previousLikeCount;
    }

    @Override
    public final void run() {
            // On success the count comes from the result, minus one if the post is now liked,
            // never below zero: 5 and liked gives 4.
            if (result.success) {
                boolean liked = result.recordUsed;
                post.liked = liked;
                post.likeCount = Math.max(0, result.count - (liked ? 1 : 0));
            } else {
                // Roll back to the state before the request.
                post.liked = wasLiked;
                post.likeCount = previousLikeCount;
                Toast.makeText(activity, (String) result.message, Toast.LENGTH_SHORT).show();
            }
        // Both outcomes refresh the post and redraw the current section.
        activity.postRepository.updatePost(post);
        activity.switchSection(activity.currentSection, false);
    }
}
