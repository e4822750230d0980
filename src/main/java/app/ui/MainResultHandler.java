/*
 * Result listener for the main activity that posts each sync result to the UI thread, wrapped in a
 * UiTask with mode 5 along with the loader and both dialogs.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;

import com.zalvivex.memory.MainActivity;

public final class MainResultHandler implements ResultListener {
    public final MainActivity activity;
    public final ShareInvite loader;
    public final Dialog progressDialog;
    public final Dialog errorDialog;

    public MainResultHandler(MainActivity activity, ShareInvite loader, 
                              Dialog progressDialog, Dialog errorDialog) {
        this.activity = activity;
        this.loader = loader;
        this.progressDialog = progressDialog;
        this.errorDialog = errorDialog;
    }

    @Override
    public void onResult(SyncResult result) {
        Activity activity = this.activity;
        // runOnUiThread runs the task at once when already on the UI thread and queues it there
        // otherwise, so results can arrive from any thread.
        activity.runOnUiThread(new UiTask(
                activity, result, loader, progressDialog, errorDialog, 5));
    }
}
