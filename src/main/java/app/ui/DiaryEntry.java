package app.ui;

/**
 * One diary entry (memory) of a member; albumId is the member id and mediaUris the joined media uris.
 */
public final class DiaryEntry {
    public String id = "", kind = "", title = "", date = "", content = "", icon = "", mediaUris = "", albumId = "", deviceId = "";
    public long updatedAt;
}
