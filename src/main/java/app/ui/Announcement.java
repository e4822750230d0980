/*
 * Immutable announcement record. Both constructors turn any null string into an empty one, so
 * readers never need null checks. The one-argument form builds a disabled entry that carries only
 * an id.
 */
package app.ui;

public final class Announcement {
    public final boolean enabled;
    public final String id;
    public final String title;
    public final String content;
    public final String updatedAt;
    public final String extra;

    public Announcement(String id) {
        this(false, id, "", "", "", "");
    }

    public Announcement(boolean enabled, String id, String title, String content, String updatedAt, String extra) {
        this.enabled = enabled;
        this.id = id != null ? id : "";
        this.title = title != null ? title : "";
        this.content = content != null ? content : "";
        this.updatedAt = updatedAt != null ? updatedAt : "";
        this.extra = extra != null ? extra : "";
    }
}
