package app.ui;

/** A comment on a post; replyToName holds the nickname of the user it replies to (the server's replyToAuthor). */
public final class Comment {
    public final String id, authorName, content, parentId, replyToName;
    public final long createdAt;
    public final boolean mine;
    public String authorId = "", nicknameColor = "";

    public Comment(String id, String authorName, String content, String parentId, String replyToName, long createdAt, boolean mine) {
        this.id = id;
        this.authorName = authorName;
        this.content = content;
        this.parentId = parentId;
        this.replyToName = replyToName;
        this.createdAt = createdAt;
        this.mine = mine;
    }
}
