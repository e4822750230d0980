package app.ui;

/** Upload progress of one sync part: percent, bytes written and bytes in total. */
public interface ProgressListener {
    void onProgress(int percent, long written, long total);
}
