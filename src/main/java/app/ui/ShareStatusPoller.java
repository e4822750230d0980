package app.ui;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvivex.memory.MainActivity;

/**
 * While the share dialog is open, asks for the sharing entitlement now and again every 15 s. Each
 * request retags the container, so TrialStatusUpdater applies only the newest answer.
 */
public final class ShareStatusPoller implements Runnable {
    public final MainActivity activity;
    public final Dialog dialog;
    public final LinearLayout container;
    public final TextView actionButton, statusLabel;
    public final String title;

    public ShareStatusPoller(MainActivity activity, Dialog dialog, LinearLayout container, TextView actionButton, TextView statusLabel, String title) {
        this.activity = activity;
        this.dialog = dialog;
        this.container = container;
        this.actionButton = actionButton;
        this.statusLabel = statusLabel;
        this.title = title;
    }

    @Override
    public void run() {
        if (!dialog.isShowing() || !activity.session.isLoggedIn()) return;
        Object tag = new Object();
        container.setTag(tag);
        activity.apiClient.executor.execute(new DownloadTask(activity, activity.session.getToken(), dialog, container, tag, actionButton, statusLabel, title));
        activity.mainHandler.postDelayed(this, 15000);
    }
}
