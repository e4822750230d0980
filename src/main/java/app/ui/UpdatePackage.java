package app.ui;

/** The viewer's community profile as CommunityActivity.getProfile builds it. */
public final class UpdatePackage {
    public String nickname = "", petName = "", avatar = "";

    /** kind is the merged-class marker of the caller; only 1 is built. */
    public UpdatePackage(int kind) {
    }
}
