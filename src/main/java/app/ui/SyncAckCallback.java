package app.ui;

import com.zalvivex.memory.MainActivity;

/** Hands the relay's answer to an import acknowledgement to SyncResultRunnable on the UI thread. */
public final class SyncAckCallback implements ResultListener {
    public final MainActivity activity;
    public final boolean lastPart;
    public final ImportRequest request;
    public final String message;
    public final int progress;

    public SyncAckCallback(MainActivity activity, boolean lastPart, ImportRequest request, String message, int progress) {
        this.activity = activity;
        this.lastPart = lastPart;
        this.request = request;
        this.message = message;
        this.progress = progress;
    }

    @Override
    public void onResult(SyncResult result) {
        activity.runOnUiThread(new SyncResultRunnable(activity, result, lastPart, request, message, progress));
    }
}
