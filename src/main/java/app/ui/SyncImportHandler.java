/*
 * Handles an incoming sync package. If the transfer id is already recorded as completed for that
 * share, it deletes the file, marks the sync at 100 and acknowledges again when a session is
 * logged in. Otherwise it computes a progress percentage, updates the status views and queues a
 * SyncRunnable that imports the package in the background.
 */
package app.ui;

import android.text.TextUtils;

import com.zalvivex.memory.MainActivity;

import java.io.File;

public final class SyncImportHandler {
    public final MainActivity activity;

    public SyncImportHandler(MainActivity activity) {
        this.activity = activity;
    }

    public void handleTransfer(ImportRequest request) {
        MainActivity a = activity;
        File gzFile = request.packageFile;
        if (gzFile == null) return;
        final String memberId = request.shareId;
        if (TextUtils.isEmpty(memberId)) return;
        final String importHash = request.transferId;
        if (!TextUtils.isEmpty(importHash)) {
            SyncStore store = a.shareStore;
            String key = "completed_transfer_" + memberId;
            // A matching stored id means this transfer was already imported, so the repeated
            // package is discarded.
            if (importHash.equals(store.prefs.getString(key, ""))) {
                gzFile.delete();
                a.updateSyncStatus(100, memberId, "全部历史数据已同步");
                if (a.session != null && a.session.isLoggedIn()) {
                    ApiClient client = a.apiClient;
                    String token = a.session.getToken();
                    EmptyCallback callback = new EmptyCallback();
                    client.acknowledgeTransfer(token, request.shareId, request.transferId, request.partIndex, callback);
                }
                return;
            }
        }
        long totalBytes = request.totalBytes;
        final int percent;
        if (totalBytes > 0L) {
            // Percent from bytes: 400 bytes done plus a 200-byte part out of 1000 gives 60; the
            // cap of 99 leaves 100 for completion.
            percent = (int) Math.min(99L, (request.completedBytes + request.partBytes) * 100L / totalBytes);
        } else {
            // Without a byte total it uses the part position: part 1 of 4 gives (100+96)/4 = 49;
            // max(1, ...) prevents division by zero.
            percent = Math.min(99, (request.partIndex * 100 + 96) / Math.max(1, request.partCount));
        }
        a.showReceiveProgress(percent, memberId, importHash);
        // The displayed status never drops below the progress already stored for this share.
        a.updateSyncStatus(Math.max(percent, a.shareStore.getSyncProgress(memberId)), memberId, "正在导入同步数据，请勿关闭或切掉软件  " + percent + "%");
        a.executor.execute(new SyncRunnable(a, request, percent, 2));
    }
}
