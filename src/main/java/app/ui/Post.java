package app.ui;

import java.util.ArrayList;

/** One community post, as parsed by CommunityApiClient.parsePost and kept by SyncStore. */
public final class Post {
    public String id = "", authorId = "", authorName = "", colorHex = "", verifiedTag = "", avatarKey = "";
    public String content = "", category = "", city = "", location = "";
    /** Only a locally composed post has an image or a placeholder emoji. */
    public String imageUrl = "", placeholderText = "";
    public long createdAt;
    public boolean mine, liked, favorited, following;
    /** The count without the viewer's own like. */
    public int likeCount;
    public final ArrayList<Comment> comments = new ArrayList<>();
}
