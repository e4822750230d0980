package app.ui;

import android.widget.Toast;

import com.zalvivex.community.CommunityActivity;

import java.util.ArrayList;

/**
 * Applies a favourite (mode 0) or follow (mode 1) result on the UI thread. A refused favourite
 * goes back to its previous state; a follow result is set on every post of that author.
 */
public final class CommunityResultTask implements Runnable {
    public final CommunityActivity activity;
    public final ActionResult result;
    public final Post post;
    public final boolean previous;
    public final int mode;

    public CommunityResultTask(CommunityActivity activity, ActionResult result, Post post, boolean previous, int mode) {
        this.activity = activity;
        this.result = result;
        this.post = post;
        this.previous = previous;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (!result.success) Toast.makeText(activity, result.message, Toast.LENGTH_SHORT).show();
        if (mode == 0) {
            post.favorited = result.success ? result.data : previous;
            activity.postRepository.updatePost(post);
        } else if (result.success) {
            ArrayList<Post> cached = activity.postRepository.loadAll();
            for (Post item : cached) if (item.authorId.equals(post.authorId)) item.following = result.data;
            activity.postRepository.saveAll(cached);
            for (Post item : activity.posts) if (item.authorId.equals(post.authorId)) item.following = result.data;
            post.following = result.data;
        }
        activity.switchSection(activity.currentSection, false);
    }
}
