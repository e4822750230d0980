package app.ui;

/** Another user's community page, as loaded from /api/v1/community/users/{id}/profile. */
public final class ProfileTarget {
    public String userId, nickname, colorHex, bio;
    public int avatarIndex, followerCount, likeCount, favoriteCount, postCount;
    public boolean following;
}
