package app.ui;

/** Byte position of one sync part within its whole transfer, for the upload percent. */
public final class SyncFile {
    public final long size, startOffset, totalSize;

    public SyncFile(long size, long startOffset, long totalSize) {
        this.size = size;
        this.startOffset = startOffset;
        this.totalSize = totalSize;
    }
}
