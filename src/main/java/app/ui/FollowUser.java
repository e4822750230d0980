package app.ui;

/**
 * One user row of the following/followers lists. The string fields start null until assigned.
 */
public final class FollowUser {
    public String id, nickname, colorHex;
    public boolean following; public int avatar;
}
