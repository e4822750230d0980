package app.ui;

/** The app announcement as AnnouncementFetcher reads it. */
public final class AnnouncementInfo {
    public boolean enabled;
    public String id = "", title = "", content = "", updatedAt = "";
}
