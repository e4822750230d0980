package app.ui;

import java.util.ArrayList;

import org.json.JSONObject;

/** One part of an outgoing transfer: manifest.json and the media files that follow it. */
public final class SyncPayload {
    public final JSONObject manifest;
    public final ArrayList<DownloadTarget> media;
    public final String scope, transferId;
    public final int partIndex, partCount;
    public final long grandTotalBytes, completedBytes;

    public SyncPayload(JSONObject manifest, ArrayList<DownloadTarget> media, String scope, String transferId, int partIndex, int partCount, long grandTotalBytes, long completedBytes) {
        this.manifest = manifest;
        this.media = media;
        this.scope = scope;
        this.transferId = transferId;
        this.partIndex = partIndex;
        this.partCount = partCount;
        this.grandTotalBytes = grandTotalBytes;
        this.completedBytes = completedBytes;
    }
}
