package app.ui;

import java.io.File;

/** One received sync part: the zip file and the X-Share-Id / X-Sync-* headers it came with. */
public final class ImportRequest {
    public File packageFile;
    public String shareId = "", transferId = "";
    public int partIndex, partCount = 1;
    public long partBytes, completedBytes, totalBytes;
}
