/*
 * Handles taps on popup menu entries: each listener holds an action number, and every branch
 * dismisses the popup before acting. Actions 0 to 3 call MainActivity to open the profile editor,
 * settings, the share dialog or the announcement check. Any other number builds an about dialog in
 * code, with a title, tagline, version and filing details, policy links and a button that closes
 * it.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalvivex.memory.MainActivity;

/** 菜单项点击：关闭弹窗后执行对应操作，其余编号显示关于对话框。 */
public final class PopupClickListener implements View.OnClickListener {
        /**
         * Fixed at construction; negative numbers and numbers above 3 all open the about dialog.
         */
        public final int action;
        public final MainActivity activity;
        public final PopupWindow popup;

        public PopupClickListener(MainActivity activity, PopupWindow popup, int action) {
            this.action = action;
            this.activity = activity;
            this.popup = popup;
        }

        @Override
        public final void onClick(View view) {
            if (action == 0) {
                popup.dismiss();
                activity.openProfileEditor(null);
                return;
            }
            if (action == 1) {
                popup.dismiss();
                activity.openSettings();
            } else if (action == 2) {
                popup.dismiss();
                activity.showShareDialog();
            } else if (action == 3) {
                popup.dismiss();
                activity.checkAnnouncements(false);
            } else {
                popup.dismiss();
                Dialog dialog = new Dialog(activity);
                // Must come before setContentView, after which the window no longer accepts
                // feature requests.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LinearLayout layout = DialogFactory.newLinearLayout(activity, 1);
                layout.setPadding(activity.dp(16.0F), activity.dp(19.0F), activity.dp(16.0F), activity.dp(18.0F));
                int paperColor = MainActivity.colorCream;
                int inkColor = MainActivity.colorTextDark;
                layout.setBackground(activity.roundedBackground(paperColor, inkColor, 3, 24.0F));
                TextView title = activity.createText("猫狗盆日记 🐾", 22.0F, inkColor, Gravity.START);
                title.setTypeface(activity.typeface, Typeface.BOLD);
                layout.addView(title);
                layout.addView(activity.createText("把每一段陪伴，写成值得珍藏的日记",
                        12.0F, MainActivity.colorTextMuted, Gravity.START), activity.linearParams(-1, -2, 5, 13));
                LinearLayout info = new LinearLayout(activity);
                info.setOrientation(LinearLayout.VERTICAL);
                info.setPadding(activity.dp(13.0F), activity.dp(11.0F), activity.dp(13.0F), activity.dp(15.0F));
                info.setBackground(activity.roundedBackground(MainActivity.colorSurface, MainActivity.colorBorder, 2, 17.0F));
                TextView details = activity.createText("版本号    V1.0.1\n版权所有  示例科技有限公司\nICP备案号  苏ICP备00000000号-1\n问题与反馈可添加微信demo_support",
                        13.0F, inkColor, Gravity.START);
                details.setIncludeFontPadding(true);
                // Adds a fixed gap of dp(7) between lines, with a multiplier of 1, so the normal
                // line height is kept.
                details.setLineSpacing(activity.dp(7.0F), 1.0F);
                info.addView(details, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                layout.addView(info, activity.linearParams(-1, -2, 0, 15));
                TextView links = activity.createPolicyLinks("《用户协议》   《隐私政策》   《格式条款重点提醒》", 13, 17);
                links.setPadding(activity.dp(3.0F), activity.dp(8.0F), activity.dp(3.0F), activity.dp(8.0F));
                layout.addView(links, activity.linearParams(-1, -2, 0, 12));
                TextView confirm = activity.createText("知道了", 14.0F, inkColor, Gravity.CENTER);
                confirm.setTypeface(activity.typeface, Typeface.BOLD);
                confirm.setBackground(activity.roundedBackground(MainActivity.colorAccent, inkColor, 2, 15.0F));
                // The button closes the dialog through DismissClickListener mode 11.
                confirm.setOnClickListener(new DismissClickListener(dialog, 11));
                layout.addView(confirm, activity.linearParams(-1, activity.dp(46.0F), 16, 0));
                dialog.setContentView(layout);
                dialog.show();
                Window window = dialog.getWindow();
                // getWindow() can return null, so the window settings are applied only when one
                // exists.
                if (window != null) {
                    // A transparent window background lets the layout's own rounded background
                    // form the dialog's visible shape.
                    window.setBackgroundDrawable(new ColorDrawable(0));
                    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    WindowManager.LayoutParams attributes = window.getAttributes();
                    // Dims what lies behind the dialog to 32 percent.
                    attributes.dimAmount = 0.32F;
                    window.setAttributes(attributes);
                    // Width is 92 percent of the screen width; 1080 px gives 993.6, truncated to
                    // 993. Height wraps the content.
                    window.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92F), WindowManager.LayoutParams.WRAP_CONTENT);
                }
            }
        }
    }
