/*
 * Holds a fixed content path with a mutable display name and size.
 */
package app.ui;

public final class ContentRecord {
    public final String path;
    public String displayName;
    public long size;

    public ContentRecord(String path) {
        this.path = path;
    }
}
