/*
 * Reports two kinds of upload events to MainActivity. A share-invite result is posted to the UI
 * thread as ShareInviteResultTask. Upload progress for a peer becomes a percent that is capped at
 * 99 and kept at or above the peer's stored progress, then shown in the sync status.
 */
package app.ui;

import android.app.Dialog;

import com.zalvivex.memory.MainActivity;

import java.util.ArrayList;

/**
 * Each constructor pairs with one method. The PetSnapshot/Dialog form feeds onResult, and the
 * SyncFile/SyncPeer form feeds onProgress. Calling the other method casts items or target to the
 * wrong type.
 */
public final class UploadProgressListener implements ResultListener, ProgressListener {
    public final MainActivity activity;
    public final Object items;
    public final String title;
    public final ArrayList state;
    public final int index;
    public final Object target;

    public UploadProgressListener(MainActivity activity, PetSnapshot items, String title, ArrayList state, int index, Dialog target) {
        this.activity = activity;
        this.items = items;
        this.title = title;
        this.state = state;
        this.index = index;
        this.target = target;
    }

    @Override
    public void onResult(SyncResult result) {
        MainActivity activity = this.activity;
        activity.runOnUiThread(new ShareInviteResultTask(activity, result, (PetSnapshot) this.items, this.title, this.state, this.index, (Dialog) this.target));
    }

    public void onProgress(int sent, long current, long total) {
        MainActivity activity = this.activity;
        int progress;
        SyncFile item = (SyncFile) this.items;
        // With a known total, percent = (startOffset + uploaded) × 100 / totalSize, so offset 500,
        // 250 uploaded and a total of 1000 give 75. Uploaded uses the item size, or the reported
        // total when size is not positive. Below 100, sent limits it to the reported current
        // bytes.
        if (item.totalSize > 0) {
            long itemUploaded = item.size;
            if (itemUploaded <= 0) {
                itemUploaded = Math.max(0L, total);
            }
            long uploadedNow = sent < 100 ? Math.min(itemUploaded, Math.max(0L, current)) : itemUploaded;
            progress = (int) Math.min(99L, ((item.startOffset + uploadedNow) * 100L) / item.totalSize);
        } else {
            // Without a total, each of the state.size() items counts for 100 points. Item index 2
            // of 4 at sent 50 gives (200 + 50) / 4 = 62.
            progress = Math.min(99, ((this.index * 100) + sent) / this.state.size());
        }
        int priorPercent = activity.shareStore.getProgress(((SyncPeer) this.target).id);
        // A stored value of 100 or more is not used as a floor.
        if (priorPercent < 100) {
            progress = Math.max(priorPercent, progress);
        }
        activity.updateSyncStatus(progress, ((SyncPeer) this.target).id, this.title + "  " + progress + "%");
    }

    public UploadProgressListener(MainActivity activity, SyncFile item, int index, ArrayList state, SyncPeer target, String title) {
        this.activity = activity;
        this.items = item;
        this.index = index;
        this.state = state;
        this.target = target;
        this.title = title;
    }
}
