/*
 * Immutable holder pairing one post with one comment, both set at construction.
 */
package app.ui;

public final class PostCommentPair {
    public final Post post;
    public final Comment comment;

    public PostCommentPair(Post post, Comment comment) {
        this.post = post;
        this.comment = comment;
    }
}
