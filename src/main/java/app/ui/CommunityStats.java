package app.ui;

/** The viewer's own community counts from /api/v1/community/me/stats; synced once loaded. */
public final class CommunityStats {
    public boolean synced;
    public int postCount, favoriteCount, likeCount, followingCount, followerCount, avatarIndex;
    public String colorHex = "", bio = "";
}
