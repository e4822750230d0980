package app.ui;

import com.zalvivex.memory.MainActivity;

/** Shows why a payment did not start or is not yet confirmed in the open payment dialog. */
public final class PaySyncUploader implements PayCallback {
    public final MainActivity activity;

    public PaySyncUploader(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(String message) {
        if (activity.activeDialog != null && activity.activeDialog.isShowing() && activity.ageLabel != null) {
            activity.ageLabel.setText(message);
        }
    }
}
