package app.ui;

import java.util.HashSet;

/**
 * Tombstone of a deleted diary entry; pendingShareIds holds the share ids it still has to reach.
 */
public final class DeletedEntry {
    public String id = "", albumId = "", deviceId = "";
    public long deletedAt;
    public final HashSet<String> pendingShareIds = new HashSet<>();
}
