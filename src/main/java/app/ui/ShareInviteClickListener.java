/*
 * Handles a click on a share entry according to action. Action 0 builds a confirmation dialog for
 * ending the share. Its confirm button gives the invite, the new dialog and the dialog this
 * listener holds to an ActionClickListener of kind 3. Action 1 passes the invite and the held
 * dialog to uploadItem with false; every other action passes them with true.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvivex.memory.MainActivity;

/**
 * Click handler chosen by action. 0 opens a confirmation dialog, 1 calls uploadItem with false,
 * and any other value calls it with true.
 */
public final class ShareInviteClickListener implements View.OnClickListener {
  public final int action;
  public final MainActivity activity;
  public final ShareInvite invite;
  public final Dialog dialog;

  public ShareInviteClickListener(MainActivity mainActivity, ShareInvite shareInvite, Dialog dialog, int action) {
    this.action = action;
    this.activity = mainActivity;
    this.invite = shareInvite;
    this.dialog = dialog;
  }

  @Override
  public final void onClick(View view) {
    // The fields are copied to locals; the confirm listener further down reads this.dialog, which
    // is the same object as the local dialog.
    int action = this.action;
    ShareInvite shareInvite = this.invite;
    Dialog dialog = this.dialog;
    MainActivity mainActivity = this.activity;
    switch (action) {
      case 0:
        // Confirmation opens a second dialog on top. The original dialog is passed to
        // ActionClickListener together with the new one.
        Dialog confirmDialog = new Dialog(mainActivity);
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = DialogFactory.newLinearLayout(mainActivity, LinearLayout.VERTICAL);
        root.setPadding(mainActivity.dpToPx(20), mainActivity.dpToPx(18),
            mainActivity.dpToPx(20), mainActivity.dpToPx(18));
        root.setBackground(mainActivity.roundedBackground(MainActivity.colorSurface,
            MainActivity.colorTextDark, 3, 24.0f));
        TextView title = mainActivity.createTextView(
            "\u89e3\u9664\u5171\u4eab\uff1f", 21.0f, MainActivity.colorTextDark, Gravity.START);
        title.setTypeface(mainActivity.appTypeface, Typeface.BOLD);
        root.addView(title);
        // findMember may return null. The text then uses generic wording instead of the quoted
        // member description.
        PetSnapshot member = mainActivity.profileStore.findMember(shareInvite.memberId);
        TextView message = mainActivity.createTextView("\u89e3\u9664\u540e\uff0c\u53cc\u65b9\u5c06\u4e0d\u518d\u540c\u6b65\u66f4\u65b0"
            + (member == null ? "\u8be5\u6210\u5458" : DialogFactory.concat(new StringBuilder("\u201c"), member.name,
            "\u201d"))
            + "\u7684\u5185\u5bb9\uff1b\u53cc\u65b9\u624b\u673a\u4e2d\u5df2\u7ecf\u4fdd\u5b58\u7684\u9996\u9875\u3001\u7eaa\u5ff5\u3001\u6863\u6848\u3001\u7167\u7247\u548c\u63d0\u9192\u90fd\u4f1a\u5b8c\u6574\u4fdd\u7559\u3002",
            12.0f, MainActivity.colorTextMuted, Gravity.START);
        // The first two arguments are the MATCH_PARENT (-1) and WRAP_CONTENT (-2) values, so the
        // message spans the panel width and wraps its height.
        root.addView(message, mainActivity.createMarginParams(
            -1, -2, 7, 17));
        TextView cancel = mainActivity.createTextView(
            "\u53d6\u6d88", 13.0f, MainActivity.colorTextMuted, Gravity.CENTER);
        // Cancel is given only the confirmation dialog, not the original one.
        cancel.setOnClickListener(new DismissClickListener(confirmDialog, 23));
        // A new LinearLayout is horizontal by default, so cancel and confirm sit side by side.
        LinearLayout linearLayout = new LinearLayout(mainActivity);
        // A width of 0 with weight 1 lets cancel take whatever row width remains after the fixed
        // 112 dp confirm button and its 8 dp left margin.
        linearLayout.addView(cancel, new LinearLayout.LayoutParams(
            0, mainActivity.dpToPx(47), 1.0f));
        // The confirm text and the border colour passed to roundedBackground are the same red,
        // rgb(176, 72, 69), which sets this button apart from cancel.
        TextView confirm = mainActivity.createTextView(
            "\u786e\u8ba4\u89e3\u9664",
            14.0f, Color.rgb(176, 72, 69), Gravity.CENTER);
        confirm.setTypeface(mainActivity.appTypeface, Typeface.BOLD);
        confirm.setBackground(mainActivity.roundedBackground(MainActivity.colorSurface,
            Color.rgb(176, 72, 69), 2, 15.0f));
        LinearLayout.LayoutParams layoutParams =
            new LinearLayout.LayoutParams(mainActivity.dpToPx(112),
            mainActivity.dpToPx(47));
        layoutParams.leftMargin = mainActivity.dpToPx(8);
        linearLayout.addView(confirm, layoutParams);
        root.addView(linearLayout);
        // The confirmed action itself lives in ActionClickListener kind 3, which receives both the
        // confirmation dialog and the dialog beneath it.
        confirm.setOnClickListener(
            new ActionClickListener(mainActivity, shareInvite, confirmDialog, this.dialog, 3));
        confirmDialog.setContentView(root);
        confirmDialog.show();
        // getWindow may return null; the sizing is then skipped and the dialog keeps its default
        // window.
        Window window = confirmDialog.getWindow();
        if (window != null) {
          // A transparent background lets the rounded panel show. Width is 86% of the screen and
          // height wraps content; for example, 1080 px gives 928 px.
          window.setBackgroundDrawable(new ColorDrawable(0));
          window.setLayout((int) (mainActivity.getResources().getDisplayMetrics().widthPixels
              * 0.86f), WindowManager.LayoutParams.WRAP_CONTENT);
          return;
        }
        return;

      case 1:
        // Actions 1 and default differ only in the boolean; both reuse the dialog held by this
        // listener.
        mainActivity.uploadItem(shareInvite, false, dialog);
        return;

      default:
        mainActivity.uploadItem(shareInvite, true, dialog);
        return;
    }
  }
}
