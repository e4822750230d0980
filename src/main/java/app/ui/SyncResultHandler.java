/*
 * Handles the result of sending one sync item to a peer and picks the next step of MainActivity's
 * item-sync loop. A success moves on to the next item or ends the round. An offline peer is
 * retried with growing delays, up to eight times. Any other failure shows its message and ends the
 * round.
 */
package app.ui;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvivex.memory.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class SyncResultHandler implements ResultListener {
    public final MainActivity activity;
    public final int index;
    public final ArrayList items;
    public final ArrayList extras;
    public final int round;
    public final String path;
    public final String syncMode;
    public final ArrayList pending;
    public final boolean retry;
    public final SyncPeer target;
    public final int retries;
    public final int progress;

    public SyncResultHandler(MainActivity activity, int index, ArrayList items, ArrayList extras, int round, String path, String syncMode, ArrayList pending, boolean retry, SyncPeer target, int retries, int progress) {
        this.activity = activity;
        this.index = index;
        this.items = items;
        this.extras = extras;
        this.round = round;
        this.path = path;
        this.syncMode = syncMode;
        this.pending = pending;
        this.retry = retry;
        this.target = target;
        this.retries = retries;
        this.progress = progress;
    }

    @Override
    public final void onResult(SyncResult result) {
        MainActivity activity = this.activity;
        ArrayList items = this.items;
        ArrayList extras = this.extras;
        String mode = this.syncMode;
        ArrayList pending = this.pending;
        SyncPeer target = this.target;
        boolean isSuccess = result.success;
        int index = this.index;
        int round = this.round;
        String path = this.path;
        boolean retryFlag = this.retry;
        if (isSuccess) {
            int next = index + 1;
            // Items go out one at a time in list order. Each success chains to index + 1 with a
            // trailing 0.
            if (next < items.size()) {
                activity.runItemSync(items, extras, round, next, path, mode, pending, retryFlag, 0);
                return;
            }
            // After the last item of a full sync to a peer whose role is owner, the peer id is
            // added to the stored set of peers that have received the initial sync.
            if ("owner".equals(target.role) && "full".equals(mode)) {
                // Remember that the initial full sync has been sent to this peer
                SyncStore store = activity.shareStore;
                String peerId = target.id;
                Set<String> empty = Collections.emptySet();
                SharedPreferences prefs = store.prefs;
                Set<String> sentPeers = prefs.getStringSet("initial_sync_sent_v2", empty);
                // A new HashSet is built because the set that getStringSet returns must not be
                // changed in place.
                HashSet<String> updated = new HashSet<>(sentPeers);
                updated.add(peerId);
                prefs.edit().putStringSet("initial_sync_sent_v2", updated).apply();
            }
            activity.updateSyncStatus(99, target.id, "正在确认同步结果  99%");
        } else {
            String desc = result.message;
            if (TextUtils.isEmpty(desc)) {
                desc = "同步连接中断，将自动重试";
            }
            // Only these two offline phrases trigger waiting. Any other text goes straight to the
            // status line.
            boolean offline = desc.contains("对方当前不在线") || desc.contains("对方暂不在线");
            int progress = this.progress;
            if (offline) {
                int retries = this.retries;
                if (retries < 8) {
                    activity.updateSyncStatus(progress, target.id, "正在等待接收端连接，将自动继续");
                    int callRound = retries + 1;
                    // Each attempt adds 300 ms to the delay, so the first retry waits 1500 ms and
                    // the eighth waits 3600 ms. From retries 8 onward, control falls through to
                    // the failure path.
                    activity.mainHandler.postDelayed(new SyncRetryTask(activity, items, extras, round, index, path, mode, pending, retryFlag, callRound), 1200 + (callRound * 300L));
                    return;
                }
            }
            activity.updateSyncStatus(progress, target.id, desc);
        }
        // Reached after the last success or after a failed or exhausted attempt. It starts the
        // next round at index 0, and the retry flag stays set only if this result succeeded.
        activity.runItemSync(items, extras, round + 1, 0, path, mode, pending, retryFlag && isSuccess, 0);
    }
}
