package app.ui;

/** The community announcement; the failure message of the callers is not shown. */
public final class AnnouncementResult {
    public final boolean success;
    public final String title, content;

    public AnnouncementResult(boolean success, String message, String title, String content) {
        this.success = success;
        this.title = title;
        this.content = content;
    }
}
