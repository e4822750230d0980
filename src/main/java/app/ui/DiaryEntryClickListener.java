/*
 * Handles clicks on a diary entry, with mode choosing the action: 0 opens the memory editor for
 * the entry's date, 1 shows a delete confirmation dialog, and any other value opens the entry's
 * detail page. The confirmation dialog only builds the UI; its buttons delegate to
 * DismissClickListener and ActionClickListener4, which receives the entry and the dialog. The
 * detail path sets currentItemId and the album-scroll fields on the activity before showPage runs.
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

public final class DiaryEntryClickListener implements View.OnClickListener {
    /**
     * 0 means edit, 1 means delete confirmation, and anything else means the detail page.
     */
    public final int mode;
    public final MainActivity activity;
    public final DiaryEntry entry;

    public DiaryEntryClickListener(MainActivity activity, DiaryEntry entry, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public final void onClick(View v) {
        DiaryEntry entry = this.entry;
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                activity.showMemoryEditor(entry.date, entry);
                break;
            case 1:
                Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LinearLayout root = DialogFactory.newLinearLayout(activity, LinearLayout.VERTICAL);
                // 20dp horizontal and 18dp vertical padding, converted to pixels by dpToPx.
                root.setPadding(activity.dpToPx(20.0f), activity.dpToPx(18.0f), activity.dpToPx(20.0f), activity.dpToPx(18.0f));
                root.setBackground(activity.roundedBackground(MainActivity.colorSurface, MainActivity.colorTextDark, 3, 24.0f));
                TextView title = activity.createTextView("\u5220\u9664\u8fd9\u6761\u65e5\u5fd7\uff1f", 20.0f, MainActivity.colorTextDark, Gravity.START);
                title.setTypeface(activity.typeface, Typeface.BOLD);
                root.addView(title);
                root.addView(activity.createTextView("\u5220\u9664\u540e\u65e0\u6cd5\u6062\u590d\uff0c\u65e5\u5fd7\u4e2d\u7684\u5bfc\u5165\u7167\u7247\u548c\u89c6\u9891\u4e5f\u4f1a\u4e00\u5e76\u6e05\u9664\u3002", 12.0f, MainActivity.colorTextMuted, Gravity.START), activity.createMarginParams(-1, -2, 7, 18));
                LinearLayout actions = new LinearLayout(activity);
                actions.setGravity(Gravity.CENTER_VERTICAL);
                TextView cancel = activity.createTextView("\u53d6\u6d88", 14.0f, MainActivity.colorTextMuted, Gravity.CENTER);
                cancel.setOnClickListener(new DismissClickListener(dialog, 0));
                // Cancel has width 0 and weight 1, so it fills whatever room the fixed 104dp
                // delete button and its 8dp left margin leave.
                actions.addView(cancel, new LinearLayout.LayoutParams(0, activity.dpToPx(48.0f), 1.0f));
                TextView delete = activity.createTextView("\u5220\u9664", 14.0f, Color.rgb(176, 72, 69), Gravity.CENTER);
                delete.setTypeface(activity.typeface, Typeface.BOLD);
                delete.setBackground(activity.roundedBackground(MainActivity.colorCream, Color.rgb(176, 72, 69), 2, 15.0f));
                LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(activity.dpToPx(104.0f), activity.dpToPx(48.0f));
                deleteParams.leftMargin = activity.dpToPx(8.0f);
                actions.addView(delete, deleteParams);
                root.addView(actions);
                // The listener receives the dialog as well as the entry; mode 8 selects its action
                // inside ActionClickListener4.
                delete.setOnClickListener(new ActionClickListener4(activity, entry, dialog, 8));
                dialog.setContentView(root);
                Window window = dialog.getWindow();
                if (window != null) {
                    // A transparent window background lets only the rounded root background show.
                    window.setBackgroundDrawable(new ColorDrawable(0));
                    // dimAmount 0.32 sets how dark the background gets.
                    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.dimAmount = 0.32f;
                    window.setAttributes(params);
                }
                // setLayout is applied after show(), with width at 84% of the screen width. For
                // example, a 1080px-wide screen gives 907px.
                dialog.show();
                if (window != null) {
                    window.setLayout((int)(activity.getResources().getDisplayMetrics().widthPixels * 0.84f), WindowManager.LayoutParams.WRAP_CONTENT);
                    break;
                }
                break;
            default:
                // Remember the album scroll position so it can be restored when coming back
                View scrollView;
                // Only the album page saves its scroll offset. From any other page the restore
                // flag is cleared, while albumScrollY keeps its old value.
                if ("album".equals(activity.currentPage) && (scrollView = activity.scrollView) != null) {
                    activity.albumScrollY = scrollView.getScrollY();
                    activity.restoreAlbumScroll = true;
                } else {
                    activity.restoreAlbumScroll = false;
                }
                // currentItemId is set before showPage, so the detail page is switched to with
                // this entry's id already in place.
                activity.currentItemId = entry.id;
                activity.showPage("detail");
                break;
        }
    }
}
