/*
 * Click handler for many main-screen dialogs. The action code chosen at construction decides what
 * a tap does. Usually it dismisses the owning dialog and then opens another screen, picker or flow
 * through MainActivity fields and methods. Case 4 instead leaves the owning dialog open and builds
 * a second dialog that asks for a password. That dialog's send button gets a
 * VerificationClickListener that holds both the new dialog and the original one.
 */
package app.ui;

import android.app.Dialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvivex.memory.MainActivity;

public final class ActionClickListener5 implements View.OnClickListener {
    /**
     * Selects the branch in onClick. Codes 0 to 13 have their own handlers, and any other value
     * runs the consent and startup branch.
     */
    public final int action;
    public final MainActivity activity;
    public final Dialog dialog;

    public ActionClickListener5(MainActivity activity, Dialog dialog, int action) {
        this.action = action;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Dialog dialog = this.dialog;
        MainActivity activity = this.activity;
        switch (this.action) {
            case 0: {
                dialog.dismiss();
                AccountApi session = activity.session;
                // The current page is redrawn only when the session exists and reports ready and
                // an entry store is loaded. Otherwise the tap just closes the dialog.
                if (session != null && session.isReady()) {
                    if (activity.entryStore != null) {
                        activity.showPage(activity.currentPage);
                    }
                }
                return;
            }
            case 1: {
                // The pending selection is cleared before the hint text and the cover are
                // recomputed, so both reflect an empty selection.
                activity.selectedMedia.clear();
                activity.pendingUri = null;
                TextView hintView = activity.emptyHintView;
                if (hintView != null) {
                    hintView.setText(activity.getEmptyHintText());
                }
                activity.refreshCover();
                dialog.dismiss();
                return;
            }
            case 2: {
                dialog.dismiss();
                activity.showRandomMemory();
                return;
            }
            case 3: {
                MainActivity mainActivity = this.activity;
                // The dialog is handed on rather than dismissed here, so showNicknameDialog
                // controls what happens to it.
                mainActivity.showNicknameDialog(dialog, false);
                return;
            }
            case 4: {
                int colorCream = MainActivity.colorCream;
                MainActivity mainActivity2 = this.activity;
                // Builds the password check shown before permanent cloud account deletion, on top
                // of the still-open original dialog.
                Dialog dialog2 = new Dialog(mainActivity2);
                dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LinearLayout panel = DialogFactory.newLinearLayout(mainActivity2, 1);
                panel.setPadding(mainActivity2.dpToPx(20.0f), mainActivity2.dpToPx(18.0f), mainActivity2.dpToPx(20.0f), mainActivity2.dpToPx(18.0f));
                int surfaceColor = MainActivity.colorSurface;
                int darkTextColor = MainActivity.colorTextDark;
                panel.setBackground(mainActivity2.createRoundedBackground(surfaceColor, darkTextColor, 3, 24.0f));
                TextView titleView = mainActivity2.createTextView("验证当前账号", 20.0f, darkTextColor, 8388611);
                titleView.setTypeface(mainActivity2.typeface, 1);
                panel.addView(titleView);
                int mutedTextColor = MainActivity.colorTextMuted;
                TextView messageView = mainActivity2.createTextView("永久删除云端账号前，请先输入当前密码。验证通过后，验证码将发送到注册时填写的密保邮箱。", 12.0f, mutedTextColor, 8388611);
                messageView.setLineSpacing((float) mainActivity2.dpToPx(3.0f), 1.0f);
                panel.addView(messageView, mainActivity2.createMarginParams(-1, -2, 8, 0));
                EditText passwordInput = mainActivity2.createInputField("", "请输入当前账号密码");
                // The typed text is masked.
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                panel.addView(mainActivity2.createLabeledField("当前密码", passwordInput), mainActivity2.createMarginParams(-1, -2, 12, 0));
                ViewGroup buttonRow = new LinearLayout(mainActivity2);
                View cancelView = mainActivity2.createTextView("取消", 13.0f, mutedTextColor, 17);
                cancelView.setBackground(mainActivity2.createRoundedBackground(MainActivity.colorCream, MainActivity.colorBorder, 1, 14.0f));
                // Cancel closes only the new dialog. In DismissClickListener, code 21 does nothing
                // but dismiss.
                cancelView.setOnClickListener(new DismissClickListener(dialog2, 21));
                buttonRow.addView(cancelView, new LinearLayout.LayoutParams(0, mainActivity2.dpToPx(46.0f), 1.0f));
                TextView sendView = mainActivity2.createTextView("发送邮箱验证码", 13.0f, darkTextColor, 17);
                sendView.setTypeface(mainActivity2.typeface, 1);
                sendView.setBackground(mainActivity2.createRoundedBackground(MainActivity.colorYellow, darkTextColor, 2, 14.0f));
                // Zero width with weights 1 and 1.4 splits the row's free space. The send button
                // gets 1.4/2.4, about 58 percent, after its 8 dp left margin is taken out.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, mainActivity2.dpToPx(46.0f), 1.4f);
                params.leftMargin = mainActivity2.dpToPx(8.0f);
                buttonRow.addView(sendView, params);
                panel.addView(buttonRow, mainActivity2.createMarginParams(-1, mainActivity2.dpToPx(46.0f), 15, 0));
                // The listener receives the password field, the send button and both dialogs. The
                // trailing 0 is its mode code.
                sendView.setOnClickListener(new VerificationClickListener(mainActivity2, passwordInput, sendView, dialog2, this.dialog, 0));
                mainActivity2.showDialogSized(dialog2, panel, 0.88f);
                return;
            }
            case 5: {
                // Stopping sync and dismissing the dialog are both delegated to the activity.
                activity.stopSyncAndDismiss(dialog);
                return;
            }
            case 6: {
                activity.stopSyncAndDismiss(dialog);
                return;
            }
            case 7: {
                dialog.dismiss();
                activity.showEditCarouselDialog();
                return;
            }
            case 8: {
                // The flags are set before pickImage is called, and only when a member is
                // selected. With no selected member the dialog simply closes.
                dialog.dismiss();
                if (activity.getSelectedMember() != null) {
                    activity.allowMultiple = false;
                    activity.pickingCarousel = true;
                    activity.pickImage();
                    return;
                }
                return;
            }
            case 9: {
                dialog.dismiss();
                activity.showRandomMemory();
                return;
            }
            case 10: {
                // Same behavior as case 8: a single carousel image is picked only when a member is
                // selected.
                dialog.dismiss();
                if (activity.getSelectedMember() != null) {
                    activity.allowMultiple = false;
                    activity.pickingCarousel = true;
                    activity.pickImage();
                    return;
                }
                return;
            }
            case 11: {
                dialog.dismiss();
                activity.showRecoverPasswordDialog();
                return;
            }
            case 12: {
                // The range start and end are emptied before the album page is shown.
                activity.albumRangeStart = "";
                activity.albumRangeEnd = "";
                dialog.dismiss();
                activity.showPage("album");
                return;
            }
            case 13: {
                dialog.dismiss();
                // finishAffinity finishes this activity and the activities below it in the same
                // task.
                activity.finishAffinity();
                return;
            }
            default:
                // Consent is recorded first: the accepted policy version and the current time go
                // to the privacy_consent preferences, with apply writing asynchronously.
                // Initialization and periodic sync start only after that.
                activity.getSharedPreferences("privacy_consent", 0).edit().putInt("accepted_policy_version", 20261106).putLong("accepted_at", System.currentTimeMillis()).apply();
                activity.isPickingPhoto = true;
                dialog.dismiss();
                activity.initialize();
                activity.startPeriodicSync();
                return;
        }
    }
}
