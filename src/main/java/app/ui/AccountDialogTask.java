/*
 * Turns an account request's Announcement into the next step of account deletion, replacing the
 * calling dialog. Mode 0 opens an email-code entry dialog, and any other mode opens a final
 * confirmation whose delete button starts locked behind a countdown. Both paths first check that
 * the activity and the calling dialog are still alive. They then re-enable the calling button and
 * stop with a toast when the response is not enabled. Clicks in the new dialogs go to
 * VerificationClickListener or ClickAction, which also receive rootDialog.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvivex.memory.MainActivity;

public final class AccountDialogTask implements Runnable {

    public final MainActivity activity;
    public final Dialog dialog;
    public final TextView button;
    public final Announcement response;
    public final Dialog rootDialog;
    public final int mode; // 0 = show the email code dialog, otherwise the account deletion confirmation

    public AccountDialogTask(MainActivity a, Dialog dialog, TextView btn, Announcement resp, Dialog root, int mode) {
        this.mode = mode;
        this.activity = a;
        this.dialog = dialog;
        this.button = btn;
        this.response = resp;
        this.rootDialog = root;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // If the activity is closing or the calling dialog was already dismissed, nothing
                // is touched, because showing a new Dialog on a finishing activity would fail; the
                // button is left as it is in that case.
                if (activity.isFinishing() || activity.isDestroyed() || !dialog.isShowing()) return;
                // The button is restored to its send-code label before the outcome is checked, so
                // a failed request can be retried from the same dialog.
                button.setEnabled(true); button.setText("发送邮箱验证码");
                // On failure the toast shows response.id and the calling dialog stays open; only
                // success reaches the dismiss below.
                if (!response.enabled) { Toast.makeText(activity, response.id, Toast.LENGTH_LONG).show(); return; }
                dialog.dismiss();
                Dialog vd = new Dialog(activity); vd.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
                LinearLayout vb = DialogFactory.newLinearLayout(activity, LinearLayout.VERTICAL); vb.setPadding(activity.dpToPx(20), activity.dpToPx(18), activity.dpToPx(20), activity.dpToPx(18));
                vb.setBackground(activity.roundedBackground(MainActivity.colorSurface, MainActivity.colorTextDark, 3, 24f));
                TextView vt = activity.createTextView("验证密保邮箱", 20, MainActivity.colorTextDark, Gravity.START); vt.setTypeface(activity.typeface, android.graphics.Typeface.BOLD); vb.addView(vt);
                // response.content is shown as the address the code went to, with a generic phrase
                // used when it is empty.
                vb.addView(activity.createTextView("验证码已发送至 " + (TextUtils.isEmpty(response.content) ? "密保邮箱" : response.content) + "，验证通过后才可继续注销。验证码10分钟内有效，最多输入错误5次；如需重发，请60秒后返回并重新验证密码。", 12, MainActivity.colorTextMuted, Gravity.START), activity.createMarginParams(-1, -2, 8, 0));
                // The numeric keyboard and the length filter keep the entry to at most six
                // characters, matching the six-digit code.
                EditText vi = activity.createInputField("", "请输入6位验证码"); vi.setInputType(android.text.InputType.TYPE_CLASS_NUMBER); vi.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                vb.addView(activity.createLabeledField("邮箱验证码", vi), activity.createMarginParams(-1, -2, 12, 0));
                // VerificationClickListener in mode 1 gets the input, its own button, the new
                // dialog and the root dialog, so a successful check can close the whole chain.
                TextView bv = activity.createTextView("验证邮箱", 14, MainActivity.colorTextDark, Gravity.CENTER); bv.setTypeface(activity.typeface, android.graphics.Typeface.BOLD); bv.setBackground(activity.roundedBackground(MainActivity.colorYellow, MainActivity.colorTextDark, 2, 15)); bv.setOnClickListener(new VerificationClickListener(activity, vi, bv, vd, rootDialog, 1)); vb.addView(bv, activity.createMarginParams(-1, activity.dpToPx(47), 15, 0));
                activity.showDialogSized(vd, vb, 0.88f);
                break;
            }
            default: {
                if (activity.isFinishing() || activity.isDestroyed() || !dialog.isShowing()) return;
                // This is the same guard and failure handling as mode 0, but the button gets back
                // its verify-email label.
                button.setEnabled(true); button.setText("验证邮箱");
                if (!response.enabled) { Toast.makeText(activity, response.id, Toast.LENGTH_LONG).show(); return; }
                dialog.dismiss();
                Dialog cd = new Dialog(activity); cd.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
                LinearLayout cb = DialogFactory.newLinearLayout(activity, LinearLayout.VERTICAL); cb.setPadding(activity.dpToPx(20), activity.dpToPx(18), activity.dpToPx(20), activity.dpToPx(18)); cb.setBackground(activity.roundedBackground(MainActivity.colorSurface, MainActivity.colorTextDark, 3, 24f));
                int deleteColor = Color.rgb(151, 65, 61);
                TextView confirmTitle = activity.createTextView("永久删除云端账号？", 20, deleteColor, Gravity.START); confirmTitle.setTypeface(activity.typeface, android.graphics.Typeface.BOLD); cb.addView(confirmTitle);
                TextView confirmText = activity.createTextView("确认删除后该账号将永久删除，服务器不再保存此账号的云端信息，本地存储的纪念日志和档案不受影响。", 13, MainActivity.colorTextMuted, Gravity.START);
                confirmText.setLineSpacing(activity.dpToPx(3), 1f);
                cb.addView(confirmText, activity.createMarginParams(-1, -2, 9, 0));
                LinearLayout cr = new LinearLayout(activity);
                TextView cc = activity.createTextView("取消", 13, MainActivity.colorTextMuted, Gravity.CENTER); cc.setBackground(activity.roundedBackground(MainActivity.colorCream, MainActivity.colorBorder, 1, 14)); cc.setOnClickListener(new DismissClickListener(cd, 29));
                cr.addView(cc, new LinearLayout.LayoutParams(0, activity.dpToPx(46), 1f));
                // A one-element array lets the count be shared by reference with CountdownTask;
                // the starting 10 matches the "(10)" in the label.
                final int[] secs = {10};
                // The confirm button starts disabled at 0.62 alpha, and this method never enables
                // it.
                final TextView ccd = activity.createTextView("确认删除（" + secs[0] + "）", 13, Color.rgb(165, 83, 77), Gravity.CENTER); ccd.setTypeface(activity.typeface, android.graphics.Typeface.BOLD); ccd.setEnabled(false); ccd.setAlpha(0.62f); ccd.setBackground(activity.roundedBackground(MainActivity.colorCream, Color.rgb(205, 133, 126), 2, 14));
                LinearLayout.LayoutParams cdp = new LinearLayout.LayoutParams(0, activity.dpToPx(46), 1f); cdp.leftMargin = activity.dpToPx(8); cr.addView(ccd, cdp);
                cb.addView(cr, activity.createMarginParams(-1, activity.dpToPx(46), 17, 0));

                Runnable countdown = new CountdownTask(cd, secs, ccd);
                // ClickAction in mode 7 receives response.extra from the successful reply together
                // with both dialogs.
                ccd.setOnClickListener(new ClickAction(activity, ccd, response.extra, cd, rootDialog, 7));
                activity.showDialogSized(cd, cb, 0.88f);
                // Posting on the button schedules the first countdown tick one second after the
                // dialog is shown.
                ccd.postDelayed(countdown, 1000);
                break;
            }
        }
    }
}
