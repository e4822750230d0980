package app.ui;

/** The community announcement, or why it could not be loaded. */
public final class AnnouncementResult {
    public final boolean success;
    public final String message, title, content;

    public AnnouncementResult(boolean success, String message, String title, String content) {
        this.success = success;
        this.message = message;
        this.title = title;
        this.content = content;
    }
}
