/*
 * A single click listener whose behaviour is chosen by mode, across nine branches: eight numbered
 * cases plus a default that mode 8 reaches. Each branch casts the generic fields target, data,
 * payload and extra back to the types its mode expects. The branches cover post deletion, pet and
 * reminder selection, reminder deletion, the invite flow, password saving, account deletion and
 * channel choice. The invite flow has two steps: mode 2 validates the input and builds a
 * confirmation dialog, and its confirm button carries a new mode 5 instance that starts sharing.
 * Slow work is handed to an executor after the pressed button is disabled.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvivex.community.CommunityActivity;
import com.zalvivex.memory.MainActivity;

import java.util.ArrayList;
import java.util.Locale;

public final class ClickAction implements View.OnClickListener {
    /**
     * Picks the onClick branch. The fields below have no fixed type, so a mode paired with
     * arguments of the wrong kinds fails with ClassCastException only when clicked.
     */
    public final int mode;
    public final Activity activity;
    public final Object target;
    public final Object data;
    public final Object payload;
    public final Object extra;
    /**
     * Stores each argument in the field of the same name. The caller's mode decides how onClick
     * later casts them.
     */
    public ClickAction(Activity activity, TextView target, Object data, Dialog payload, KeyEvent.Callback extra, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.target = target;
        this.data = data;
        this.payload = payload;
        this.extra = extra;
    }
    /**
     * Fixes mode 5. Mode 2 uses this constructor for its confirm button, passing the confirmation
     * dialog, the selected pets, the normalised account id and the invite dialog.
     */
    public ClickAction(MainActivity activity, Dialog payload, ArrayList target, String data, Dialog extra) {
        this.mode = 5;
        this.activity = activity;
        this.payload = payload;
        this.target = target;
        this.data = data;
        this.extra = extra;
    }
    /**
     * Same fields as the other general constructors, only in a different parameter order. Java
     * picks among them by the static types of the call's arguments.
     */
    public ClickAction(MainActivity activity, Object data, Object payload, TextView target, Object extra, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.data = data;
        this.payload = payload;
        this.target = target;
        this.extra = extra;
    }
    /**
     * Another parameter order over the same six fields. Here data must be an ArrayList and payload
     * a Dialog.
     */
    public ClickAction(MainActivity activity, Object target, ArrayList data, Object extra, Dialog payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.target = target;
        this.data = data;
        this.extra = extra;
        this.payload = payload;
    }
    /**
     * Fixes mode 8, which lands in the default branch. data is a holder whose slot 0 receives the
     * chosen channel, and it needs at least one element.
     */
    public ClickAction(MainActivity activity, String[] data, String payload, ArrayList extra, TextView target) {
        this.mode = 8;
        this.activity = activity;
        this.data = data;
        this.payload = payload;
        this.extra = extra;
        this.target = target;
    }
    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
        CommunityActivity host = (CommunityActivity) activity;
        TextView saveButton = (TextView) target;
        // The button is disabled before the work is queued, so a second tap cannot start another
        // deletion while the first UiTask runs on ioExecutor.
        saveButton.setEnabled(false);
        saveButton.setText("正在删除…");
        Dialog dialog = (Dialog) payload;
        LinearLayout grid = (LinearLayout) extra;
        Post post = (Post) data;
        final Post finalPost = post;
        final TextView finalButton = saveButton;
        final Dialog finalDialog = dialog;
        final LinearLayout finalGrid = grid;
        host.ioExecutor.execute(new UiTask(host, finalPost, finalButton, finalDialog, finalGrid, 0));
                return;
            }
            case 1: {
        MainActivity mainActivity = (MainActivity) activity;
        PetSnapshot pet = (PetSnapshot) payload;
        ArrayList<String> selected = (ArrayList<String>) data;
        String petId = pet.id;
        // isSelected is the state before the toggle, so each ternary below draws the new state. A
        // pet that was selected gets an empty box, muted colours and a 1-wide border; a newly
        // selected one gets a check, green tones and a 2-wide border.
        boolean isSelected = selected.contains(petId);
        if (isSelected) {
            selected.remove(petId);
        } else {
            selected.add(petId);
        }
        TextView check = (TextView) target;
        check.setText(isSelected ? "□" : "✓");
        check.setTextColor(isSelected ? MainActivity.colorTextMuted : Color.rgb(81, 135, 91));
        LinearLayout row = (LinearLayout) extra;
        int background = isSelected ? MainActivity.colorCream : Color.rgb(238, 245, 233);
        int border = isSelected ? MainActivity.colorSand : Color.rgb(142, 178, 139);
        row.setBackground(mainActivity.roundedBackground(background, border, isSelected ? 1 : 2, 16));
                return;
            }
            case 2: {
        MainActivity mainActivity = (MainActivity) activity;
        EditText input = (EditText) target;
        // Trimming and lowercasing with Locale.ROOT make the result independent of the device
        // locale. For example, " Ab12 " becomes "ab12" before validation.
        String accountId = input.getText().toString().trim().toLowerCase(Locale.ROOT);
        ArrayList<PetSnapshot> pets = (ArrayList<PetSnapshot>) data;
        ArrayList<String> selectedIds = (ArrayList<String>) extra;
        // Accepts 1 to 25 ASCII lowercase letters or digits. Empty input fails, and so does any
        // space left inside the id.
        if (!accountId.matches("^[a-z0-9]{1,25}$")) {
            input.setError("请输入 1 至 25 位数字或字母");
            return;
        }
        // Compared after normalisation, so inviting your own id in different letter case is also
        // refused.
        if (accountId.equals(mainActivity.session.currentAccountId())) {
            input.setError("不能邀请当前账号自己");
            return;
        }
        // The result follows the order of pets, not of selectedIds. Ids with no matching pet are
        // simply dropped.
        ArrayList<PetSnapshot> selectedPets = new ArrayList<PetSnapshot>();
        // Pets are matched by their member id.
        for (PetSnapshot petSnapshot : pets) {String petId = petSnapshot.id;
            if (selectedIds.contains(petId)) selectedPets.add(petSnapshot);}
        if (selectedPets.isEmpty()) {
            Toast.makeText(mainActivity, "请至少勾选一位要共享的成员", Toast.LENGTH_SHORT).show();
            return;
        }
        Dialog confirmDialog = DialogFactory.createDialog(mainActivity, 1);
        LinearLayout confirm = DialogFactory.newLinearLayout(mainActivity, 1);
        confirm.setPadding(mainActivity.dpToPx(20), mainActivity.dpToPx(18), mainActivity.dpToPx(20), mainActivity.dpToPx(18));
        confirm.setBackground(mainActivity.roundedBackground(MainActivity.colorSurface, MainActivity.colorTextDark, 3, 24));
        TextView title = mainActivity.createTextView("重要提示", 21, MainActivity.colorTextDark, 8388627);
        title.setTypeface(mainActivity.typeface, 1);
        confirm.addView(title, new LinearLayout.LayoutParams(-1, mainActivity.dpToPx(42)));
        LinearLayout box = new LinearLayout(mainActivity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(mainActivity.dpToPx(13), mainActivity.dpToPx(11), mainActivity.dpToPx(13), mainActivity.dpToPx(11));
        box.setBackground(mainActivity.roundedBackground(Color.rgb(252, 244, 230), Color.rgb(226, 202, 171), 1, 16));
        box.addView(mainActivity.createTextView("1、被共享的账号只能在一台设备登录，若两台及以上设备同时登录账号会同步失败。", 13, MainActivity.colorTextDark, 8388611), mainActivity.createMarginParams(-1, -2, 0, 0));
        box.addView(mainActivity.createTextView("2、A共享给B后若C也要被共享请用A共享给C，切勿用B共享给C。", 13, MainActivity.colorTextDark, 8388611), mainActivity.createMarginParams(-1, -2, 11, 0));
        box.addView(mainActivity.createTextView("3、同步完成后进度条可能会继续读条，自行检查同步是否完成即可。", 13, MainActivity.colorTextDark, 8388611), mainActivity.createMarginParams(-1, -2, 11, 0));
        confirm.addView(box, mainActivity.createMarginParams(-1, -2, 7, 15));
        LinearLayout actions = new LinearLayout(mainActivity);
        actions.setGravity(16);
        TextView cancelButton = mainActivity.createTextView("取消同步", 13, MainActivity.colorTextMuted, 17);
        cancelButton.setBackground(mainActivity.roundedBackground(MainActivity.colorCream, MainActivity.colorBorder, 2, 15));
        actions.addView(cancelButton, new LinearLayout.LayoutParams(0, mainActivity.dpToPx(47), 1));
        TextView confirmButton = mainActivity.createTextView("继续邀请", 14, MainActivity.colorTextDark, 17);
        confirmButton.setTypeface(mainActivity.typeface, 1);
        confirmButton.setBackground(mainActivity.roundedBackground(MainActivity.colorYellow, MainActivity.colorTextDark, 2, 15));
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(0, mainActivity.dpToPx(47), 1);
        confirmParams.leftMargin = mainActivity.dpToPx(8);
        actions.addView(confirmButton, confirmParams);
        confirm.addView(actions);
        // Cancel gets only the confirmation dialog, so the invite dialog underneath stays open.
        cancelButton.setOnClickListener(new DismissClickListener(confirmDialog, 19));
        Dialog parentDialog = (Dialog) payload;
        // The confirm listener carries everything the mode 5 branch needs. Validation is not
        // repeated there.
        confirmButton.setOnClickListener(new ClickAction(mainActivity, confirmDialog, selectedPets, accountId, parentDialog));
        confirmDialog.setContentView(confirm);
        // Outside touches cannot close the warning, so the user must pick one of the two buttons.
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.show();
        // Window attributes are applied after show(). getWindow() can return null, so the null
        // check skips styling rather than crashing.
        Window window = confirmDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.38f;
            window.setAttributes(params);
            // The width is the smaller of 440dp and 88% of the screen. On a 1080px-wide screen at
            // density 3, 440dp is 1320px, so the width becomes 950px.
            window.setLayout(Math.min(mainActivity.dpToPx(440), (int) (mainActivity.getResources().getDisplayMetrics().widthPixels * 0.88f)), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        return;
            }
            case 3: {
        MainActivity mainActivity = (MainActivity) activity;
        ArrayList<String> reminders = (ArrayList<String>) data;
        TextView checkboxView = (TextView) target;
        TextView countView = (TextView) extra;
        Reminder reminder = (Reminder) payload;
        // Toggles membership by reminder id. The label shows the count when any are chosen, for
        // example three selected gives "删除已选（3）", and shows no number when none are.
        if (reminders.contains(reminder.id)) {
            reminders.remove(reminder.id);
            checkboxView.setText("");
            checkboxView.setBackground(mainActivity.roundedBackground(MainActivity.colorSurface, Color.rgb(203, 169, 143), 1, 8));
        } else {
            reminders.add(reminder.id);
            checkboxView.setText("✓");
            checkboxView.setBackground(mainActivity.roundedBackground(Color.rgb(183, 126, 93), Color.rgb(183, 126, 93), 1, 8));
        }
        countView.setText(reminders.isEmpty() ? "删除已选" : "删除已选（" + reminders.size() + "）");
                return;
            }
            case 4: {
        MainActivity mainActivity = (MainActivity) activity;
        ArrayList<String> selectedReminders = (ArrayList<String>) target;
        // With nothing selected, the code shows a toast and returns before any list or storage is
        // touched.
        if (selectedReminders.isEmpty()) {
            Toast.makeText(mainActivity, "请先勾选要删除的提醒", Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<Reminder> reminders = (ArrayList<Reminder>) data;
        // The loop walks backwards so that removing an element does not shift reminders not yet
        // visited. A forward loop would skip the element after each removal.
        for (int index = reminders.size() - 1; index >= 0; index--) {
            if (selectedReminders.contains(reminders.get(index).id)) reminders.remove(index);
        }
        PetSnapshot pet = (PetSnapshot) extra;
        // The shortened list is saved under the pet's id before the dialog closes. The current
        // page is then redrawn and the reminder dialog reopened, so it shows the new list.
        mainActivity.saveReminders(pet.id, reminders);
        ((Dialog) payload).dismiss();
        mainActivity.showPage(mainActivity.currentPage);
        mainActivity.showReminderDialog(pet);
                return;
            }
            case 5: {
        MainActivity mainActivity = (MainActivity) activity;
        Dialog confirmDialog = (Dialog) payload;
        Dialog parentDialog = (Dialog) this.extra;
        ArrayList<PetSnapshot> selectedPets = (ArrayList<PetSnapshot>) this.target;
        String accountId = (String) data;
        // The confirmation closes first. Sharing then starts at index 0 of the selected pets, and
        // the invite dialog is passed along.
        confirmDialog.dismiss();
        mainActivity.sharePetsWithAccount(selectedPets, 0, accountId, parentDialog);
                return;
            }
            case 6: {
        MainActivity mainActivity = (MainActivity) activity;
        String accountId = (String) extra;
        EditText firstInput = (EditText) data;
        String firstPassword = firstInput.getText().toString();
        // Length is checked on the raw text, so spaces count. The allowed range is 8 to 72
        // characters inclusive.
        if (firstPassword.length() < 8 || firstPassword.length() > 72) {
            firstInput.setError("密码需为 8 至 72 位");
            return;
        }
        EditText confirmInput = (EditText) payload;
        // The two entries must match exactly. Only the first is length-checked, because a matching
        // second entry has the same length.
        if (!firstPassword.equals(confirmInput.getText().toString())) {
            confirmInput.setError("两次输入的新密码不一致");
            return;
        }
        TextView saveButton = (TextView) target;
        // The button is disabled and relabelled before TaskRunner mode 4 is queued, which blocks a
        // second save.
        saveButton.setEnabled(false);
        saveButton.setText("正在保存…");
      mainActivity.executor.execute(new TaskRunner(
                  mainActivity, accountId, firstPassword, saveButton, 4));
                return;
            }
            case 7: {
        MainActivity mainActivity = (MainActivity) activity;
        TextView deleteButton = (TextView) target;
        // A disabled button means a deletion is already running, so a repeated click returns at
        // once.
        if (!deleteButton.isEnabled()) return;
        deleteButton.setEnabled(false);
        deleteButton.setText("正在删除…");
        Dialog parentDialog = (Dialog) payload;
        Dialog confirmDialog = (Dialog) extra;
        String accountId = (String) data;
        // The task receives both dialogs, so it can act on the confirmation and the dialog behind
        // it.
        mainActivity.executor.execute(new AccountDeletionTask(mainActivity, accountId, deleteButton, parentDialog, confirmDialog));
                return;
            }
            default: {
        MainActivity mainActivity = (MainActivity) activity;
        String[] option = (String[]) data;
        String selectedChannel = (String) payload;
        ArrayList<TextView> buttons = (ArrayList<TextView>) extra;
        TextView selectedButton = (TextView) this.target;
        // Writes the choice into slot 0 of the shared array, so whoever holds the same array reads
        // it later.
        option[0] = selectedChannel;
        for (TextView button : buttons) {
            // Compares by identity. Only the clicked button gets the blended fill and the dark
            // border, and every other button in the group is reset to cream with the plain border.
            boolean selected = button == selectedButton;
            int fillColor = selected ? MainActivity.blendColors(MainActivity.colorPink, MainActivity.colorCream, 0.28f) : MainActivity.colorCream;
            int strokeColor = selected ? MainActivity.colorTextDark : MainActivity.colorBorder;
            button.setBackground(mainActivity.roundedBackground(fillColor, strokeColor, 2, 14));
        }
            }
        }
    }
}
