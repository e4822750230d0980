/*
 * Applies an authentication result to the screen after a login or register request. On failure it
 * re-enables both views and restores the submit label. It then shows either a toast with the
 * message, or, for a login the result flags, a dialog offering to keep trying or to go to forgot
 * password. If the result requires a password reset, it replaces the activity content with a
 * new-password page whose save button hands both fields and the reset challenge token to
 * ClickAction. Otherwise it shows a welcome toast, calls onLoginSuccess and then
 * fetchRemoteData(true).
 */
package app.ui;

import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvivex.memory.MainActivity;

public final class LoginDialogTask implements Runnable {
    public final MainActivity activity;
    public final AuthResult response;
    public final TextView statusView;
    public final TextView signInView;
    /**
     * Picks the register wording for the submit label and the success toast, and rules out the
     * forgot-password dialog.
     */
    public final boolean isRegister;
    public final String account;

    public LoginDialogTask(MainActivity activity, AuthResult response, TextView statusView,
                           TextView signInView, boolean isRegister, String account) {
        this.activity = activity;
        this.response = response;
        this.statusView = statusView;
        this.signInView = signInView;
        this.isRegister = isRegister;
        this.account = account;
    }

    @Override
    public final void run() {
        // Returns at once if the activity is finishing or destroyed, so no views or dialogs are
        // built for a screen that is gone.
        MainActivity activity = this.activity; if (activity.isFinishing() || activity.isDestroyed()) return;
                AuthResult r = response;
                int yellow = MainActivity.colorYellow; int muted = MainActivity.colorTextMuted; int dark = MainActivity.colorTextDark; int surface = MainActivity.colorSurface;
                if (!r.success) {
                    // Both views are re-enabled so the user can submit again, and statusView gets
                    // back the label for the current mode.
                    statusView.setEnabled(true); signInView.setEnabled(true); statusView.setText(isRegister ? "注册并进入日记" : "登录"); String msg = r.message;
                    // A register attempt never gets the dialog, even when the result recommends
                    // it.
                    boolean forgotRecommended = !isRegister && r.forgotPasswordRecommended;
                    if (forgotRecommended) {
                        Dialog d = DialogFactory.createDialog(activity, 1);
                        LinearLayout box = DialogFactory.newLinearLayout(activity, 1); box.setPadding(activity.dpToPx(20), activity.dpToPx(18), activity.dpToPx(20), activity.dpToPx(17)); box.setBackground(activity.roundedBackground(surface, dark, 2, 23));
                        TextView title = activity.createTextView("登录安全提醒", 19, dark, Gravity.START); title.setTypeface(activity.typeface, Typeface.BOLD); box.addView(title);
                        // A null or empty msg yields the fixed warning alone. A non-empty msg is
                        // shown followed by a blank line and a pointer to forgot password. The
                        // outer test always ends in one of these two results, because its inner
                        // value is never empty.
                        String hint = TextUtils.isEmpty(TextUtils.isEmpty(msg) ? "密码已多次输入错误。如忘记密码，请点击“忘记密码”使用密保邮箱验证；继续输入错误将暂时限制登录。" : msg
                        ) ? "密码已多次输入错误。如忘记密码，请点击“忘记密码”使用密保邮箱验证；继续输入错误将暂时限制登录。" : (TextUtils.isEmpty(msg) ? "密码已多次输入错误。如忘记密码，请点击“忘记密码”使用密保邮箱验证；继续输入错误将暂时限制登录。" : msg + "\n\n如忘记密码，请点击“忘记密码”使用密保邮箱验证。");
                        TextView hintView = activity.createTextView(hint, 13, muted, Gravity.START); hintView.setLineSpacing(activity.dpToPx(3), 1); box.addView(hintView, activity.createMarginParams(-1,-2,10,0));
                        // The retry button only dismisses the dialog through DismissClickListener.
                        // The forgot button goes to ActionClickListener5 with the same dialog.
                        LinearLayout actions = new LinearLayout(activity); TextView retry = activity.createTextView("继续输入", 13, muted, Gravity.CENTER); retry.setBackground(activity.roundedBackground(MainActivity.colorCream, MainActivity.colorBorder, 1, 14)); retry.setOnClickListener(new DismissClickListener(d, 22)); actions.addView(retry, new LinearLayout.LayoutParams(0, activity.dpToPx(45), 1));
                        TextView forgot = activity.createTextView("忘记密码", 13, dark, Gravity.CENTER); forgot.setTypeface(activity.typeface, Typeface.BOLD); forgot.setBackground(activity.roundedBackground(yellow, dark, 2, 14)); forgot.setOnClickListener(new ActionClickListener5(activity, d, 11)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, activity.dpToPx(45), 1); lp.leftMargin = activity.dpToPx(9); actions.addView(forgot, lp);
                        // Window settings are skipped when getWindow returns null. The transparent
                        // background lets the rounded box show its corners. Width is the smaller
                        // of 420dp and 88% of the screen: a 1080 px screen gives 950 px unless
                        // 420dp converts to fewer pixels.
                        box.addView(actions, activity.createMarginParams(-1,activity.dpToPx(45),16,0)); d.setContentView(box); d.show(); Window w=d.getWindow(); if(w!=null){w.setBackgroundDrawable(new ColorDrawable(0)); DisplayMetrics dm = activity.getResources().getDisplayMetrics(); w.setLayout(Math.min(activity.dpToPx(420), (int)(dm.widthPixels*0.88f)), WindowManager.LayoutParams.WRAP_CONTENT);}
                    } else Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                } else if (r.requirePasswordReset) {
                    // The reset page replaces the whole content view, so the login form is no
                    // longer shown. Its exit link is handled by ClickDispatcher.
                    ViewGroup screen = new InsetFrameLayout(activity); ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true);
                    LinearLayout page = new LinearLayout(activity); page.setOrientation(LinearLayout.VERTICAL); page.setGravity(Gravity.CENTER_HORIZONTAL); page.setPadding(activity.dpToPx(24), activity.dpToPx(54), activity.dpToPx(24), activity.dpToPx(30)); scroll.addView(page, new FrameLayout.LayoutParams(-1,-2));
                    TextView icon = activity.createTextView("🔐", 44, dark, Gravity.CENTER); page.addView(icon, new LinearLayout.LayoutParams(-2, activity.dpToPx(62)));
                    TextView title = activity.createTextView("设置新密码", 25, dark, Gravity.CENTER); title.setTypeface(activity.typeface, Typeface.BOLD); page.addView(title, activity.createMarginParams(-1,-2,8,0));
                    TextView sub = activity.createTextView("临时密码已通过验证，请先设置新密码再进入猫狗盆日记", 12, muted, Gravity.CENTER); page.addView(sub, activity.createMarginParams(-1,-2,7,0));
                    LinearLayout card = new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(activity.dpToPx(19), activity.dpToPx(20), activity.dpToPx(19), activity.dpToPx(18)); card.setBackground(activity.roundedBackground(surface, dark, 2, 24));
                    card.addView(activity.createTextView(MainActivity.displayNameWithPhone("账号", account), 13, muted, Gravity.START));
                    // Both inputs use a password input type so the text is masked. This class runs
                    // no length or match check on them.
                    EditText newPassword = activity.createInputField("", "请输入新密码（8 至 72 位）"); newPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); card.addView(activity.createLabeledField("新密码", newPassword));
                    EditText confirmPassword = activity.createInputField("", "再次输入新密码"); confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); card.addView(activity.createLabeledField("确认新密码", confirmPassword));
                    // ClickAction receives both fields, the save view and the reset token taken
                    // from this result.
                    TextView save = activity.createTextView("保存新密码并进入", 15, dark, Gravity.CENTER); save.setTypeface(activity.typeface, Typeface.BOLD); save.setBackground(activity.roundedBackground(yellow, dark, 2, 16)); save.setOnClickListener(new ClickAction(activity, newPassword,confirmPassword,save,r.resetChallengeToken,6)); card.addView(save, activity.createMarginParams(-1,activity.dpToPx(50),18,0));
                    TextView exit = activity.createTextView("退出并返回登录", 12, muted, Gravity.CENTER); exit.setOnClickListener(new ClickDispatcher(activity, 4)); card.addView(exit, activity.createMarginParams(-1,activity.dpToPx(40),6,0)); page.addView(card, activity.createMarginParams(-1,-2,29,0)); screen.addView(scroll, new FrameLayout.LayoutParams(-1,-1)); activity.setContentView(screen);
                } else {
                    // onLoginSuccess runs before fetchRemoteData(true), so the fetch starts after
                    // the success handler has run.
                    Toast.makeText(activity, isRegister ? "注册成功，欢迎来到猫狗盆日记" : "登录成功，欢迎回来", Toast.LENGTH_SHORT).show(); activity.onLoginSuccess(); activity.fetchRemoteData(true);
                }
    }
}
