package app.ui;

import android.view.View;

import com.zalvivex.community.CommunityActivity;

/**
 * The buttons of a post card: 0 favourite, 1 avatar and 2 name open the author's page, 3 follows
 * the author, 4 likes. Favourite and like show the new state at once; the result task rolls it
 * back if the server refuses.
 */
public final class PostClickListener implements View.OnClickListener {
    public final CommunityActivity activity;
    public final Post post;
    public final int action;

    public PostClickListener(CommunityActivity activity, Post post, int action) {
        this.activity = activity;
        this.post = post;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        Post post = this.post;
        switch (action) {
            case 0: {
                boolean saved = post.favorited;
                post.favorited = !saved;
                redraw();
                activity.networkExecutor.execute(new FavoriteTask(activity, post, saved, 1));
                return;
            }
            case 1:
            case 2:
                activity.openUserProfile(post);
                return;
            case 3:
                activity.networkExecutor.execute(new FavoriteTask(activity, post, post.following, 0));
                return;
            default: {
                boolean liked = post.liked;
                int count = post.likeCount;
                // likeCount leaves out the viewer's own like, so flipping liked alone moves the shown count.
                post.liked = !liked;
                redraw();
                activity.networkExecutor.execute(new LikePostTask(activity, post, liked, count));
            }
        }
    }

    private void redraw() {
        activity.postRepository.updatePost(post);
        activity.switchSection(activity.currentSection, false);
    }
}
