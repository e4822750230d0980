/*
 * Advances a share invitation through members one index at a time for account. After a success
 * that is not the last, it calls sharePetsWithAccount for the next index. After the last success,
 * it dismisses the dialog, confirms with a toast and reopens the share dialog. A failure shows the
 * error and reopens the share dialog without inviting the members that remain.
 */
package app.ui;

import android.app.Dialog;
import android.widget.Toast;

import com.zalvivex.memory.MainActivity;

import java.util.ArrayList;

/** After one member's share invitation: invites the next member, or ends the dialog after the last. */
public final class ShareInviteResultTask implements Runnable {
    public final MainActivity activity;
    public final SyncResult result;
    public final String account;
    public final ArrayList members;
    public final int index;
    public final Dialog dialog;

    public ShareInviteResultTask(MainActivity activity, SyncResult result, PetSnapshot member, String account, ArrayList members, int index, Dialog dialog) {
        this.activity = activity;
        this.result = result;
        this.account = account;
        this.members = members;
        this.index = index;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (!result.success) {
            Toast.makeText(activity, result.message, Toast.LENGTH_LONG).show();
            activity.showShareDialog();
        } else if (index + 1 < members.size()) {
            activity.sharePetsWithAccount(members, index + 1, account, dialog);
        } else {
            dialog.dismiss();
            Toast.makeText(activity, "共享邀请已发送，等待对方接受", Toast.LENGTH_SHORT).show();
            activity.showShareDialog();
        }
    }
}
