package app.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvivex.memory.MainActivity;

/**
 * Click handler chosen by action. 0 opens a confirmation dialog, 1 calls uploadItem with false,
 * and any other value calls it with true.
 */
public final class DialogClickListener implements View.OnClickListener {
  public final int action;
  public final MainActivity activity;
  public final ShareInvite invite;
  public final Dialog dialog;

  public DialogClickListener(MainActivity mainActivity, ShareInvite shareInvite, Dialog dialog, int action) {
    this.action = action;
    this.activity = mainActivity;
    this.invite = shareInvite;
    this.dialog = dialog;
  }

  @Override
  public final void onClick(View view) {
    int action = this.action;
    ShareInvite shareInvite = this.invite;
    Dialog dialog = this.dialog;
    MainActivity mainActivity = this.activity;
    switch (action) {
      case 0:
        // Confirmation opens a second dialog on top. The original dialog is passed to
        // ActionClickListener together with the new one.
        Dialog dialog2 = new Dialog(mainActivity);
        dialog2.requestWindowFeature(1);
        LinearLayout root = DialogFactory.newLinearLayout(mainActivity, 1);
        root.setPadding((int) mainActivity.dpToPx(20), (int) mainActivity.dpToPx(18),
            (int) mainActivity.dpToPx(20), (int) mainActivity.dpToPx(18));
        root.setBackground(mainActivity.roundedBackground(MainActivity.colorSurface,
            MainActivity.colorTextDark, 3, 24.0f));
        TextView createTextView = mainActivity.createTextView(
            "\u89e3\u9664\u5171\u4eab\uff1f", 21.0f, MainActivity.colorTextDark, 8388611);
        createTextView.setTypeface(mainActivity.appTypeface, 1);
        root.addView(createTextView);
        // findMember may return null. The text then uses generic wording instead of the quoted
        // member description.
        PetSnapshot findMember = mainActivity.friendStore.findMember(shareInvite.memberId);
        TextView createTextView2 = mainActivity.createTextView("\u89e3\u9664\u540e\uff0c\u53cc\u65b9\u5c06\u4e0d\u518d\u540c\u6b65\u66f4\u65b0"
            + (findMember == null ? "\u8be5\u6210\u5458" : DialogFactory.concat(new StringBuilder("\u201c"), findMember.name,
            "\u201d"))
            + "\u7684\u5185\u5bb9\uff1b\u53cc\u65b9\u624b\u673a\u4e2d\u5df2\u7ecf\u4fdd\u5b58\u7684\u9996\u9875\u3001\u7eaa\u5ff5\u3001\u6863\u6848\u3001\u7167\u7247\u548c\u63d0\u9192\u90fd\u4f1a\u5b8c\u6574\u4fdd\u7559\u3002",
            12.0f, MainActivity.colorTextMuted, 8388611);
        root.addView(createTextView2, mainActivity.createMarginParams(
            -1, -2, 7, 17));
        TextView createTextView3 = mainActivity.createTextView(
            "\u53d6\u6d88", 13.0f, MainActivity.colorTextMuted, 17);
        // Cancel is given only the confirmation dialog, not the original one.
        createTextView3.setOnClickListener(new DismissClickListener(dialog2, 23));
        LinearLayout linearLayout = new LinearLayout(mainActivity);
        linearLayout.addView(createTextView3, new LinearLayout.LayoutParams(
            0, mainActivity.dpToPx(47), 1.0f));
        TextView createTextView4 = mainActivity.createTextView(
            "\u786e\u8ba4\u89e3\u9664",
            14.0f, Color.rgb(176, 72, 69), 17);
        createTextView4.setTypeface(mainActivity.appTypeface, 1);
        createTextView4.setBackground(mainActivity.roundedBackground(MainActivity.colorSurface,
            Color.rgb(176, 72, 69), 2, 15.0f));
        LinearLayout.LayoutParams layoutParams =
            new LinearLayout.LayoutParams(mainActivity.dpToPx(112),
            (int) mainActivity.dpToPx(47));
        layoutParams.leftMargin = (int) mainActivity.dpToPx(8);
        linearLayout.addView(createTextView4, layoutParams);
        root.addView(linearLayout);
        createTextView4.setOnClickListener(
            new ActionClickListener(mainActivity, shareInvite, dialog2, this.dialog, 3));
        dialog2.setContentView(root);
        dialog2.show();
        Window window = dialog2.getWindow();
        if (window != null) {
          // A transparent background lets the rounded panel show. Width is 86% of the screen and
          // height wraps content; for example, 1080 px gives 928 px.
          window.setBackgroundDrawable(new ColorDrawable(0));
          window.setLayout((int) (mainActivity.getResources().getDisplayMetrics().widthPixels
              * 0.86f), -2);
          return;
        }
        return;

      case 1:
        mainActivity.uploadItem(shareInvite, false, dialog);
        return;

      default:
        mainActivity.uploadItem(shareInvite, true, dialog);
        return;
    }
  }
}
