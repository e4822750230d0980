package app.ui;

import com.zalvivex.memory.MainActivity;

import java.util.ArrayList;

/** Sends the same sync item again after a delay, while the peer is offline. */
public final class SyncRetryTask implements Runnable {
    public final MainActivity activity;
    public final ArrayList items, extras, pending;
    public final int round, index, callRound;
    public final String path, mode;
    public final boolean retry;

    public SyncRetryTask(MainActivity activity, ArrayList items, ArrayList extras, int round, int index, String path, String mode, ArrayList pending, boolean retry, int callRound) {
        this.activity = activity;
        this.items = items;
        this.extras = extras;
        this.round = round;
        this.index = index;
        this.path = path;
        this.mode = mode;
        this.pending = pending;
        this.retry = retry;
        this.callRound = callRound;
    }

    @Override
    public void run() {
        activity.runItemSync(items, extras, round, index, path, mode, pending, retry, callRound);
    }
}
