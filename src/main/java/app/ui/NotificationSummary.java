package app.ui;

/** Unread counts per message type from /api/v1/community/notifications/summary. */
public final class NotificationSummary {
    public final boolean success;
    public int dm, like, comment, follow;

    public NotificationSummary(boolean success, String message) {
        this.success = success;
    }
}
