/*
 * Result of one of two loads. The stats constructor leaves profile null and the profile
 * constructor leaves stats null, so a reader uses the field its own load fills.
 */
package app.ui;

/** Outcome of loading the viewer's stats or another user's profile. */
public final class ProfileResult {
    public final boolean success;
    public final String message;
    public final CommunityStats stats;
    public final ProfileTarget profile;

    public ProfileResult(boolean success, String message, CommunityStats stats) {
        this.success = success;
        this.message = message;
        this.stats = stats;
        this.profile = null;
    }

    public ProfileResult(boolean success, String message, ProfileTarget profile) {
        this.success = success;
        this.message = message;
        this.stats = null;
        this.profile = profile;
    }
}
