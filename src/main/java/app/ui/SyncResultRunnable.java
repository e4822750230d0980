/*
 * Applies the result of one sync part to the main activity on the UI thread. When the last part
 * succeeds, it records the transfer as completed and shows full progress. On failure it shows
 * progress capped below 100 with a note that it will retry. Unless the activity is finishing or
 * destroyed, it then redraws the current page.
 */
package app.ui;

import android.widget.Toast;

import com.zalvivex.memory.MainActivity;

public final class SyncResultRunnable implements Runnable {
    public final MainActivity activity;
    public final SyncResult result;
    public final boolean lastPart;
    public final ImportRequest item;
    public final String message;
    public final int baseProgress;

    public SyncResultRunnable(MainActivity activity, SyncResult result,
                              boolean lastPart, ImportRequest item,
                              String message, int baseProgress) {
        this.activity = activity;
        this.result = result;
        this.lastPart = lastPart;
        this.item = item;
        this.message = message;
        this.baseProgress = baseProgress;
    }

    @Override
    public void run() {
        MainActivity activity = this.activity;
        // This early return keeps the code from updating a finishing or destroyed activity's state
        // and views.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        SyncResult result = this.result;
        boolean lastPart = this.lastPart;
        ImportRequest item = this.item;
        String message = this.message;
        int baseProgress = this.baseProgress;
        String memberId = item.shareId;
        if (result.success) {
            // A successful part that is not the last changes nothing here except the page redraw.
            if (lastPart) {
                activity.shareStore.markTransferCompleted(memberId, item.transferId);
                activity.lastTransferIds.put(memberId, item.transferId);
                activity.updateSyncStatus(100, memberId, "全部历史数据已同步");
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        } else {
            int progress = activity.shareStore.getSyncProgress(memberId);
            // Displayed progress is the larger of the base and the stored progress, capped at 99
            // so a failure never shows completion; for example, base 40 and stored 100 show 99,
            // and base 40 and stored 25 show 40.
            int displayProgress = Math.min(99, Math.max(baseProgress, progress));
            activity.updateSyncStatus(displayProgress, memberId, 
                    "正在确认同步结果，将自动重试  " + displayProgress + "%");
        }
        activity.showPage(activity.currentPage);
    }
}
