/*
 * Save handler for a nickname dialog. It reads the typed text on the UI thread, disables the
 * button and shows a saving label, then runs the save in the background through BackgroundTask
 * mode 2. That task gets the views and dialogs it needs to report the outcome.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvivex.memory.MainActivity;

public final class NicknameSaveClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText input;
    public final TextView saveButton;
    public final Dialog inputDialog;
    public final Dialog resultDialog;
    public final boolean openProfile;

    public NicknameSaveClickListener(MainActivity activity, EditText input, TextView saveButton,
                              Dialog inputDialog, Dialog resultDialog, boolean openProfile) {
        this.activity = activity;
        this.input = input;
        this.saveButton = saveButton;
        this.inputDialog = inputDialog;
        this.resultDialog = resultDialog;
        this.openProfile = openProfile;
    }

    @Override
    public void onClick(View ignored) {
        MainActivity activity = this.activity;
        EditText input = this.input;
        // The text is read here, before the hand-off, because views should be read only on the UI
        // thread.
        String nickname = input.getText().toString();
        TextView status = this.saveButton;
        Dialog inputDialog = this.inputDialog;
        Dialog resultDialog = this.resultDialog;
        // A disabled button takes no clicks, so a second tap cannot start a duplicate save while
        // this one runs.
        status.setEnabled(false);
        status.setText("正在保存…");
        activity.executor.execute(new BackgroundTask(
                activity, nickname, status, input, inputDialog, resultDialog, openProfile, 2));
    }
}
