/*
 * Runnable that opens one member dialog later for a fixed member: mode 3 opens the member editor,
 * modes 2 and 4 both open the weight dialog, and any other mode opens the reminder dialog.
 */
package app.ui;

import com.zalvivex.memory.MainActivity;

public final class MemberDialogTask
implements Runnable {
    public final MainActivity activity;
    public final PetSnapshot item;
    public final int mode;

    public MemberDialogTask(MainActivity activity, PetSnapshot item, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        PetSnapshot item = this.item;
        MainActivity activity = this.activity;
        // Modes 2 and 4 lead to the same call.
        switch (this.mode) {
            case 4: {
                activity.showWeightDialog(item);
                return;
            }
            case 3: {
                activity.showMemberEditor(item);
                return;
            }
            case 2: {
                activity.showWeightDialog(item);
                return;
            }
        }
        activity.showReminderDialog(item);
    }
}
