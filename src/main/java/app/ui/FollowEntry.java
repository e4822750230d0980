package app.ui;

/** One interaction message (a like or a follow) from /api/v1/community/notifications/{kind}. */
public final class FollowEntry {
    public String kind, actorId, nickname, nicknameColor, postPreview;
    public int avatar;
    public long createdAt;
    public boolean read;
}
