/*
 * Checks a dialog form on click and, when it passes, disables the submit button and queues a
 * UiTask on activity.executor. Mode 0 checks an emailed 6-digit code before its expiry time and
 * starts UiTask mode 4; any other mode checks a new password against its confirmation and starts
 * UiTask mode 6. What extra and extraStrings hold depends on mode, so the caller must pass
 * matching types or the casts fail.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvivex.memory.MainActivity;

import java.io.Serializable;

public final class ConfirmClickListener implements View.OnClickListener {
        public final int mode; public final MainActivity activity; public final EditText input; public final Object extra; public final TextView button; public final Serializable extraStrings; public final Dialog dialog;
        public ConfirmClickListener(MainActivity activity, EditText input, Object extra, TextView button, Serializable extraStrings, Dialog dialog, int mode) {
            this.mode = mode;
            this.activity = activity;
            this.input = input;
            this.extra = extra;
            this.button = button;
            this.extraStrings = extraStrings;
            this.dialog = dialog;
        }

        @Override
        public final void onClick(View view) {
            Serializable extraStrings = this.extraStrings;
            Object extra = this.extra;
            EditText input = this.input;
            switch (mode) {
            case 0:
                MainActivity activity = this.activity;
                switch (MainActivity.colorCream) {
                    default:
                        String code = input.getText().toString().trim();
                        // extra is a long[] whose first element is the expiry in epoch
                        // milliseconds; expiry is tested before format, so a stale code is refused
                        // even when it is well formed.
                        if (System.currentTimeMillis() >= ((long[]) extra)[0]) {
                            Toast.makeText(activity, "验证码已失效，请重新获取", Toast.LENGTH_LONG).show();
                        } else if (!code.matches("^\\d{6}$")) {
                            Toast.makeText(activity, "请输入6位邮箱验证码", Toast.LENGTH_SHORT).show();
                        } else {
                            // Disabling the button before queuing keeps a second tap from starting
                            // a second request.
                            button.setEnabled(false);
                            button.setText("正在验证…");
                            activity.executor.execute(new UiTask(activity, (String[]) extraStrings, code, dialog, button, 4));
                        }
                        return;
                }
            default:
                MainActivity mainActivity = this.activity;
                switch (MainActivity.colorCream) {
                    default:
                        String password = input.getText().toString();
                        // The password is not trimmed, so spaces count toward its length: 7
                        // characters are refused, 8 and 72 pass, and 73 are refused.
                        if (password.length() < 8 || password.length() > 72) {
                            Toast.makeText(mainActivity, "密码需为8至72位", Toast.LENGTH_SHORT).show();
                        } else if (!password.equals(((EditText) extra).getText().toString())) {
                            Toast.makeText(mainActivity, "两次输入的新密码不一致", Toast.LENGTH_SHORT).show();
                        } else {
                            button.setEnabled(false);
                            button.setText("正在修改…");
                            mainActivity.executor.execute(new UiTask(mainActivity, (String) extraStrings, password, dialog, button, 6));
                        }
                        return;
                }
            }
        }
    }
