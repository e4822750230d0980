/*
 * Click handler for an account-deletion verification dialog that checks the input and starts the
 * deletion task on the activity's executor. Mode 0 submits the current password and any other mode
 * submits a six-digit e-mail code; the task receives 0 or 1 accordingly.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvivex.memory.MainActivity;

public final class VerificationClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final EditText input;
    public final TextView button;
    public final Dialog dialog;
    public final Dialog resultDialog;

    public VerificationClickListener(MainActivity activity, EditText input, TextView button, Dialog dialog, Dialog resultDialog, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
        this.button = button;
        this.dialog = dialog;
        this.resultDialog = resultDialog;
    }

    @Override
    public final void onClick(View view) {
        EditText input = this.input;
        switch (this.mode) {
            case 0: {
                // Mode 0: verify with the current account password
                MainActivity activity = this.activity;
                // The password is not trimmed, so spaces count as part of it; only an empty field
                // is rejected.
                String password = input.getText().toString();
                if (password.isEmpty()) {
                    Toast.makeText(activity, "请输入当前账号密码", Toast.LENGTH_SHORT).show();
                    return;
                }

                TextView button = this.button;
                // The button is disabled and relabelled before submitting so repeated taps cannot
                // start a second task. The task is handed the button and both dialogs.
                button.setEnabled(false);
                button.setText("正在验证…");
                activity.executor.execute(new AccountDeletionTask(activity, password, this.dialog, button, this.resultDialog, 0));
                return;
            }
            default: {
                // Other modes: verify with a six-digit e-mail code
                MainActivity activity = this.activity;
                String code = input.getText().toString().trim();
                // The code is trimmed first, so ' 123456 ' passes, while '12345' or '12a456' show
                // the toast.
                if (!code.matches("^\\d{6}$")) {
                    Toast.makeText(activity, "请输入6位邮箱验证码", Toast.LENGTH_SHORT).show();
                    return;
                }

                TextView button = this.button;
                button.setEnabled(false);
                button.setText("正在验证…");
                activity.executor.execute(new AccountDeletionTask(activity, code, this.dialog, button, this.resultDialog, 1));
                return;
            }
        }
    }
}
