/*
 * Applies a background result on the UI thread and drops it if the activity is finishing or
 * destroyed. Kind 0 stores a successful share list and re-renders the share dialog when flag is
 * set. Any other kind reads value as an AnnouncementInfo, with flag marking a manual request. A
 * manual request toasts when nothing can be shown. The automatic path stops while the update
 * dialog is up or when the announcement was already seen; otherwise the announcement key is
 * recorded and the dialog is built.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvivex.memory.MainActivity;

import java.util.ArrayList;

/**
 * UI-thread result of a background load. Kind 0: the share list (ApiResult of ShareInvites), stored
 * and, when refresh is set, shown in the share dialog. Kind 1: the app announcement; the automatic
 * one shows once per id and update, the manual one always.
 */
public final class ResultRunnable implements Runnable {
    public final MainActivity activity;
    public final Object value;
    public final boolean flag;
    public final int kind;

    public ResultRunnable(MainActivity activity, Object value, boolean flag, int kind) {
        this.activity = activity;
        this.value = value;
        this.flag = flag;
        this.kind = kind;
    }

    @Override
    public void run() {
        MainActivity a = activity;
        if (a.isFinishing() || a.isDestroyed()) return;
        if (kind == 0) {
            ApiResult result = (ApiResult) value;
            // On success the share list is carried in the message field, so this cast depends on
            // the loader putting an ArrayList of ShareInvite there.
            if (result.success) a.shareStore.saveShares((ArrayList<ShareInvite>) result.message);
            if (flag) a.renderShares(result.success);
            return;
        }
        AnnouncementInfo info = (AnnouncementInfo) value;
        if (info == null || !info.enabled) {
            // A null info means the fetch failed, and a disabled one means there is no
            // announcement; only a manual request tells the user.
            if (flag) Toast.makeText(a, info == null ? "暂时无法获取公告，请稍后再试" : "暂无最新公告", Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences prefs = a.getSharedPreferences("app_announcement", Context.MODE_PRIVATE);
        // The key joins the id and the update time; id 7 updated at 1700 gives 7@1700, so an
        // edited announcement counts as unseen again.
        String seen = info.id + "@" + info.updatedAt;
        // The automatic one waits while the update dialog shows; its dismissal checks again
        if (!flag && (a.updateDialogShowing || seen.equals(prefs.getString("last_seen_v1", "")))) return;
        // The key is stored before the dialog shows, so a manual showing also stops the automatic
        // one for this same version.
        prefs.edit().putString("last_seen_v1", seen).apply();
        Dialog dialog = DialogFactory.createDialog(a, 1);
        LinearLayout box = DialogFactory.newLinearLayout(a, 1);
        box.setPadding(a.dpToPx(20), a.dpToPx(18), a.dpToPx(20), a.dpToPx(18));
        box.setBackground(a.roundedBackground(MainActivity.colorSurface, MainActivity.colorTextDark, 3, 24f));
        TextView title = a.createTextView(info.title, 20f, MainActivity.colorTextDark, Gravity.START);
        title.setTypeface(a.typeface, Typeface.BOLD);
        box.addView(title);
        TextView content = a.createTextView(info.content, 14f, MainActivity.colorTextDark, Gravity.START);
        content.setLineSpacing(a.dpToPx(3), 1f);
        box.addView(content, a.createMarginParams(-1, -2, 12, 0));
        TextView ok = a.createTextView("我知道了", 14f, MainActivity.colorTextDark, Gravity.CENTER);
        ok.setBackground(a.roundedBackground(MainActivity.colorYellow, MainActivity.colorTextDark, 2, 15f));
        ok.setOnClickListener(new DismissClickListener(dialog, 28));
        box.addView(ok, a.createMarginParams(-1, a.dpToPx(46), 16, 0));
        a.showDialogSized(dialog, box, 0.88f);
    }
}
