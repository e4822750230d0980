package app.ui;

/** The viewer's community profile as CommunityActivity.getProfile builds it. */
public final class CommunityProfile {
    public String nickname = "", petName = "", avatar = "";

    /** kind is not used; the one caller passes 1. */
    public CommunityProfile(int kind) {
    }
}
