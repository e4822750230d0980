/*
 * Click handler shared by three dialogs: the constructor picks a kind, and the kind decides which
 * branch onClick runs and how the generic fields are read back. Kind 0 checks a reminder form,
 * creates or updates the reminder in the pet's saved list, then refreshes the page. Kind 1
 * switches an update dialog into progress mode and hands a DownloadTask to the activity's
 * executor. Kind 2 records the picked type, restyles every type button and shows or hides the
 * type-specific rows. The Object fields hold different widgets for each kind, so each branch casts
 * them back to what its constructor stored.
 */
package app.ui;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvivex.memory.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

/** 共用点击监听：提醒保存（0）、开始下载更新（1）、类型按钮切换（2）。 */
public final class ActionClickListener2 implements View.OnClickListener {
    /**
     * Set by the constructor: 0 for the reminder form, 1 for the update download, 2 for type
     * buttons; kind 2 is served by the default branch.
     */
    public final int kind;
    public final MainActivity activity;
    /**
     * Holds the reminder text EditText for kind 0, the ResultHolder carrying the download URL for
     * kind 1, and the type label for kind 2.
     */
    public final Object extra;
    /**
     * Typed as KeyEvent.Callback because it holds a Dialog for kinds 0 and 1 but the exotic-only
     * LinearLayout for kind 2; both Dialog and View implement that interface.
     */
    public final KeyEvent.Callback dialog;
    public final Object options;
    /**
     * For kinds 0 and 2, a one-element String array whose slot 0 carries the current type: kind 2
     * writes it and kind 0 reads it. For kind 1, the tip TextView.
     */
    public final Object values;
    public final Object secondary;
    public final Object target;
    public final Object view;

    /**
     * Builds the kind-1 listener for the update dialog; the holder's cursor must be an https URL,
     * otherwise a click only shows a toast.
     */
    public ActionClickListener2(Dialog dialog, LinearLayout statusLayout, LinearLayout progressLayout, ProgressBar progressBar, TextView tip, TextView progressText, MainActivity activity, ResultHolder holder) {
        kind = 1;
        this.activity = activity;
        extra = holder;
        this.dialog = dialog;
        options = statusLayout;
        values = tip;
        secondary = progressLayout;
        target = progressBar;
        view = progressText;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: {
                MainActivity a = activity;
                // The content is trimmed, so input made only of spaces counts as empty and blocks
                // saving.
                String content = ((EditText) extra).getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    Toast.makeText(a, "请填写提醒内容", Toast.LENGTH_SHORT).show();
                } else {
                    String[] typeHolder = (String[]) values;
                    String value;
                    // For the interval type the value comes from the days field; every other type
                    // reads the date stored in slot 0 of the date holder array.
                    if ("interval".equals(typeHolder[0])) {
                        value = ((EditText) options).getText().toString().trim();
                    } else {
                        value = ((String[]) secondary)[0];
                    }
                    // Rejects an interval whose parsed day count is below 1, such as "0"; an
                    // accepted interval is stored as the string of the parsed number, not the raw
                    // text.
                    if ("interval".equals(typeHolder[0]) && MainActivity.parseNumber(value) < 1) {
                        Toast.makeText(a, "请输入有效的间隔天数", Toast.LENGTH_SHORT).show();
                    } else {
                        // Only the fixed type requires a non-empty value; any other non-interval
                        // type passes even with an empty date.
                        if (!"fixed".equals(typeHolder[0]) || !TextUtils.isEmpty(value)) {
                            Reminder original = (Reminder) target;
                            // When editing, the passed reminder object is changed in place; a new
                            // reminder gets a random UUID id just below.
                            Reminder reminder = original == null ? new Reminder() : original;
                            // The old type and value are captured before they are overwritten, so
                            // the recompute check can tell whether the rule changed.
                            String oldType = reminder.type;
                            String oldValue = reminder.value;
                            if (TextUtils.isEmpty(reminder.id)) {
                                reminder.id = UUID.randomUUID().toString();
                            }
                            reminder.type = typeHolder[0];
                            reminder.value = "interval".equals(reminder.type)
                                    ? String.valueOf(MainActivity.parseNumber(value))
                                    : value;
                            reminder.content = content;
                            // 新建或规则变化时重新计算下次提醒时间
                            if (original == null || !oldType.equals(reminder.type)
                                    || !oldValue.equals(reminder.value) || reminder.nextDueAt <= 0L) {
                                // Also runs when nextDueAt is zero or negative, so a reminder
                                // stored without a due time gets one the next time it is saved.
                                reminder.nextDueAt = MainActivity.computeNextTime(reminder.type, reminder.value);
                            }
                            PetSnapshot pet = (PetSnapshot) view;
                            // Upsert by id: the pet's stored list is scanned, the first entry with
                            // the same id is replaced, and otherwise the reminder is appended.
                            ArrayList<Reminder> list = a.loadReminders(pet.id);
                            boolean replaced = false;
                            for (int index = 0; index < list.size(); index++) {
                                if (reminder.id.equals(list.get(index).id)) {
                                    list.set(index, reminder);
                                    replaced = true;
                                    break;
                                }
                            }
                            if (!replaced) {
                                list.add(reminder);
                            }
                            // The list is saved before the dialog closes, so refreshPet and
                            // showPage run after the new list is persisted.
                            a.saveReminders(pet.id, list);
                            ((Dialog) dialog).dismiss();
                            a.refreshPet(pet);
                            a.showPage(a.currentPage);
                            return;
                        }
                        // Reached only for the fixed type when no date has been selected.
                        Toast.makeText(a, "请选择提醒日期", Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
            case 1: {
                MainActivity a = activity;
                // The activity's isLoading flag makes repeated taps do nothing while a download
                // runs; SyncTask's kind-1 branch is the shown code that clears it.
                if (!a.isLoading) {
                    ResultHolder holder = (ResultHolder) extra;
                    // Only an https address starts a download; an empty cursor or an http one
                    // gives the unavailable toast.
                    if (!TextUtils.isEmpty(holder.cursor) && holder.cursor.startsWith("https://")) {
                        a.isLoading = true;
                        Dialog updateDialog = (Dialog) dialog;
                        // Cancelling and outside touches are disabled, so the dialog stays up
                        // while the background task runs.
                        updateDialog.setCancelable(false);
                        updateDialog.setCanceledOnTouchOutside(false);
                        LinearLayout statusLayout = (LinearLayout) options;
                        statusLayout.setVisibility(View.GONE);
                        LinearLayout progressLayout = (LinearLayout) secondary;
                        progressLayout.setVisibility(View.VISIBLE);
                        ProgressBar progressBar = (ProgressBar) target;
                        progressBar.setIndeterminate(false);
                        progressBar.setProgress(0);
                        TextView progressText = (TextView) view;
                        progressText.setText("正在下载更新… 0%");
                        // The task gets every view it may update, including the tip TextView held
                        // in values, and runs on the activity's executor instead of the UI thread.
                        DownloadTask task = new DownloadTask(updateDialog, statusLayout, progressLayout, progressBar, progressText, (TextView) values, a, holder);
                        a.executor.execute(task);
                    } else {
                        Toast.makeText(a, "更新包地址暂不可用", Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
            default: {
                MainActivity a = activity;
                // Writing the label into slot 0 is how the chosen type reaches code that later
                // reads this holder.
                String[] typeHolder = (String[]) values;
                String label = (String) extra;
                typeHolder[0] = label;
                Iterator iterator = ((ArrayList) options).iterator();
                while (iterator.hasNext()) {
                    TextView button = (TextView) iterator.next();
                    // This is an identity comparison: only the exact button this listener was
                    // built for is highlighted, and every other button goes back to cream with the
                    // plain border.
                    boolean selected = button == (TextView) secondary;
                    int bg = MainActivity.colorCream;
                    if (selected) {
                        // The selected fill blends blue with cream using factor 0.3 and gets the
                        // dark blue border.
                        bg = MainActivity.blendColors(MainActivity.colorBlue, bg, 0.3F);
                    }
                    int border = selected ? MainActivity.colorBlueDark : MainActivity.colorBorder;
                    button.setBackground(a.roundedBackground(bg, border, 2, 14.0F));
                }
                // 盆栽隐藏两行，异宠才显示专属行
                int rowVisibility = "盆栽".equals(label) ? View.GONE : View.VISIBLE;
                ((LinearLayout) target).setVisibility(rowVisibility);
                ((LinearLayout) view).setVisibility(rowVisibility);
                // With the plant label all three rows end up hidden; with the exotic label all
                // three show; any other label shows only the two shared rows.
                int exoticVisibility = "异宠".equals(label) ? View.VISIBLE : View.GONE;
                ((LinearLayout) dialog).setVisibility(exoticVisibility);
                return;
            }
        }
    }

    /**
     * Builds the kind-0 save listener; memberBeforeEdit is null when creating a reminder and is
     * otherwise edited in place.
     */
    public ActionClickListener2(
            MainActivity activity,
            EditText inputEdit,
            String[] typeHolder,
            EditText daysEdit,
            String[] dateHolder,
            Reminder memberBeforeEdit,
            PetSnapshot current,
            Dialog dialog) {
        this.kind = 0;
        this.activity = activity;
        this.extra = inputEdit;
        this.values = typeHolder;
        this.options = daysEdit;
        this.secondary = dateHolder;
        this.target = memberBeforeEdit;
        this.view = current;
        this.dialog = dialog;
    }

    /**
     * Builds a kind-2 listener for one type button; each listener gets the whole button list so a
     * click can reset the others.
     */
    public ActionClickListener2(MainActivity activity, String[] typeHolder, String label, ArrayList typeButtons,
            TextView selectedButton, LinearLayout firstRow, LinearLayout secondRow, LinearLayout exoticRow) {
        this.kind = 2;
        this.activity = activity;
        this.values = typeHolder;
        this.extra = label;
        this.options = typeButtons;
        this.secondary = selectedButton;
        this.target = firstRow;
        this.view = secondRow;
        this.dialog = exoticRow;
    }
}
