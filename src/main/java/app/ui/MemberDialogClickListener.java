/*
 * Handles clicks inside a member's dialog, with the action chosen by mode. The first constructor
 * always sets mode 3 and the second takes the mode as given. Modes 0, 1 and 2 each close the
 * dialog and open the reminder dialog for the member. Mode 3 either restores a member pending
 * deletion or builds and shows a confirmation dialog on top. Any other mode closes the dialog and
 * opens the member's detail view.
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

public final class MemberDialogClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public final Dialog dialog;

    public final PetSnapshot item;

    /**
     * Fixed per listener; 0 to 2 open reminders, 3 toggles deletion or restore, and any other
     * value opens member detail.
     */
    public final int mode;

    /**
     * Always creates the mode-3 listener; its parameter order differs from the four-argument
     * constructor below.
     */
    public MemberDialogClickListener(MainActivity mainActivity, PetSnapshot member, Dialog dialog) {
        super();
        this.mode = 3;
        this.activity = mainActivity;
        this.item = member;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            // Cases 0, 1 and 2 run identical code.
            case 0: {
                MainActivity mainActivity = this.activity;
                // The current dialog is dismissed before the reminder dialog opens, so the two are
                // not stacked.
                this.dialog.dismiss();
                mainActivity.showReminderDialog(this.item);
                return;
            }
            case 1: {
                MainActivity mainActivity = this.activity;
                this.dialog.dismiss();
                mainActivity.showReminderDialog(this.item);
                return;
            }
            case 2: {
                MainActivity mainActivity = this.activity;
                this.dialog.dismiss();
                mainActivity.showReminderDialog(this.item);
                return;
            }
            case 3: {
                MainActivity mainActivity = this.activity;
                PetSnapshot member = this.item;
                // If isDeletionPending is true, the member is restored and the dialog closes. Otherwise
                // a confirmation dialog opens on top, and the outer dialog stays open.
                if (MainActivity.isDeletionPending(member)) {
                    mainActivity.restoreMember(member);
                    this.dialog.dismiss();
                } else {
                    // Ask for confirmation before starting the deletion countdown
                    Dialog dlg = DialogFactory.createDialog(mainActivity, Window.FEATURE_NO_TITLE);
                    LinearLayout panel = DialogFactory.newLinearLayout(mainActivity, LinearLayout.VERTICAL);
                    panel.setPadding(mainActivity.dp(20.0f), mainActivity.dp(18.0f), mainActivity.dp(20.0f), mainActivity.dp(18.0f));
                    panel.setBackground(mainActivity.roundedBackground(MainActivity.colorSurface, MainActivity.colorTextDark, 3, 24.0f));
                    TextView title = mainActivity.createLabel("删除成员？", 21.0f, MainActivity.colorTextDark, Gravity.START);
                    title.setTypeface(mainActivity.typeface, Typeface.BOLD);
                    panel.addView(title);
                    // The member's name is placed inside the quotation marks, and the text is
                    // shown in the smaller muted style below the title.
                    panel.addView(mainActivity.createLabel("“" + member.name + "”将进入 3 天倒计时。倒计时结束后，档案、日志、照片墙和健康信息会自动清除；期间可随时撤销。", 12.0f, MainActivity.colorTextMuted, Gravity.START), mainActivity.linearParams(-1, -2, 7, 16));
                    LinearLayout btnRow = new LinearLayout(mainActivity);
                    TextView cancel = mainActivity.createLabel("取消", 13.0f, MainActivity.colorTextMuted, Gravity.CENTER);
                    // Cancel closes only the confirmation dialog; the outer member dialog stays
                    // open.
                    cancel.setOnClickListener(new DismissClickListener(dlg, 17));
                    // Weight 1 with zero width lets Cancel fill whatever room the fixed 118 dp
                    // confirm button leaves.
                    btnRow.addView(cancel, new LinearLayout.LayoutParams(0, mainActivity.dp(46.0f), 1.0f));
                    TextView confirm = mainActivity.createLabel("开始倒计时", 14.0f, Color.rgb(176, 72, 69), Gravity.CENTER);
                    confirm.setTypeface(mainActivity.typeface, Typeface.BOLD);
                    confirm.setBackground(mainActivity.roundedBackground(MainActivity.colorCream, Color.rgb(176, 72, 69), 2, 15.0f));
                    LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(mainActivity.dp(118.0f), mainActivity.dp(46.0f));
                    confirmParams.leftMargin = mainActivity.dp(8.0f);
                    btnRow.addView(confirm, confirmParams);
                    panel.addView(btnRow, mainActivity.linearParams(-1, mainActivity.dp(46.0f), 16, 0));
                    // The confirm listener receives both the confirmation dialog and the outer
                    // dialog.
                    confirm.setOnClickListener(new ActionClickListener(mainActivity, member, dlg, this.dialog, 2));
                    dlg.setContentView(panel);
                    dlg.show();
                    // The window is adjusted after show(). The transparent background lets the
                    // panel's rounded background show, and the width is 86% of the screen: for
                    // example, 1080 px gives 928 px after truncation.
                    Window window = dlg.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(0));
                        window.setLayout((int) (mainActivity.getResources().getDisplayMetrics().widthPixels * 0.86f), WindowManager.LayoutParams.WRAP_CONTENT);
                    }
                }
                return;
            }
            default: {
                MainActivity mainActivity = this.activity;
                this.dialog.dismiss();
                // The detail view is opened with null as its second argument.
                mainActivity.openMemberDetail(this.item, null);
                return;
            }
        }
    }

    public MemberDialogClickListener(MainActivity mainActivity, Dialog dialog, PetSnapshot member, int mode) {
        super();
        this.mode = mode;
        this.activity = mainActivity;
        this.dialog = dialog;
        this.item = member;
    }
}
