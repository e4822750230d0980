/*
 * Runs one step of the community and account screens, chosen by the type code fixed at
 * construction: deleting a post, filling the follow and like list, highlighting a mode option,
 * opening the email-code dialog after a recovery lookup, checking that code, applying an unshare
 * result, setting a new password, or applying an account-deletion result. The six fields are
 * untyped slots whose meaning changes with the type, so each constructor must pair its objects
 * with the branch that casts them. Types 0, 4 and 6 call the server and pass the outcome to
 * SyncTask or TaskRunner through runOnUiThread, so they can run on a worker thread. The other
 * branches change views and need the UI thread.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvivex.community.CommunityActivity;
import com.zalvivex.memory.MainActivity;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class UiTask implements Runnable {
    public final Activity activity;
    public final Object data;
    /**
     * Typed as KeyEvent.Callback, which both Dialog and View implement, so it holds a dialog in
     * most types and a layout in type 2.
     */
    public final KeyEvent.Callback dialog;
    /**
     * Holds a layout, a dialog, the entered code, the new password or the account, depending on
     * type.
     */
    public final Object holder;
    public final int type;
    public final Object value;

    /**
     * Type 3: the result of the recovery lookup, together with the lookup dialog, its send button
     * and the account that was entered.
     */
    public UiTask(MainActivity mainActivity, Dialog dialog, TextView sendButton, Announcement announcement, String account) {
        this.type = 3;
        this.activity = mainActivity;
        this.dialog = dialog;
        this.value = sendButton;
        this.data = announcement;
        this.holder = account;
    }

    @Override
    public final void run() {
        // Each branch casts the fields to the types its constructor stored, so a task built with
        // the wrong constructor for its type throws ClassCastException here.
        switch (this.type) {
            case 0:
                CommunityActivity communityActivity = (CommunityActivity) this.activity;
                CommunityApiClient communityStore = communityActivity.communityStore;
                Post post = (Post) this.data;
                // Sends the delete request with an empty JSON body and a fallback failure message,
                // then leaves every view change to SyncTask mode 0 on the UI thread, passing it
                // the result, button, post, dialog and layout.
                ApiResult deleteResult = communityStore.requestForResult("POST", "/api/v1/community/posts/" + CommunityApiClient.encodeSegment(post.id) + "/delete", new JSONObject(), "删除失败，请稍后重试");
                communityActivity.runOnUiThread(new SyncTask(communityActivity, deleteResult, (TextView) this.value, post, (Dialog) this.dialog, (LinearLayout) this.holder, 0));
                return;
            case 1:
                CommunityActivity communityActivity2 = (CommunityActivity) this.activity;
                Dialog followDialog = (Dialog) this.dialog;
                // Nothing is drawn once the dialog is no longer showing, so a closed dialog is not
                // filled.
                if (followDialog.isShowing()) {
                    LinearLayout listLayout = (LinearLayout) this.holder;
                    // Clearing first makes the list show only this result and replaces any
                    // placeholder or earlier rows.
                    listLayout.removeAllViews();
                    FollowState followState = (FollowState) this.data;
                    // A failed load shows its message in a 170 dp empty-state panel instead of
                    // rows.
                    if (!followState.success) {
                        listLayout.addView(communityActivity2.createEmptyState("\u2601", (String) followState.message), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, communityActivity2.dpToPx(170.0f)));
                    } else {
                        List users = followState.users;
                        if (users.isEmpty()) {
                            // The value slot holds the list kind: "like" selects the no-likes
                            // text, and any other value selects the no-follows text.
                            listLayout.addView(communityActivity2.createEmptyState("\u2661", "like".equals(this.value) ? "还没有收到点赞" : "还没有新的关注"), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, communityActivity2.dpToPx(170.0f)));
                        } else {
                            for (FollowEntry followEntry : (List<FollowEntry>) users) {
                                LinearLayout entryRow = new LinearLayout(communityActivity2);
                                entryRow.setGravity(Gravity.CENTER_VERTICAL);
                                entryRow.setPadding(communityActivity2.dpToPx(11.0f), communityActivity2.dpToPx(10.0f), communityActivity2.dpToPx(9.0f), communityActivity2.dpToPx(10.0f));
                                // The entry kind picks the accent, pink for likes and green
                                // otherwise, and it also picks the action line under the name.
                                int accent = "like".equals(followEntry.kind) ? CommunityActivity.pinkAccent : CommunityActivity.greenAccent;
                                int background = CommunityActivity.cardColor;
                                // Unread entries get a tinted background blended from the accent
                                // and the card colour with factor 0.1, while read ones keep the
                                // plain card colour. The border always blends the accent and the
                                // border colour at 0.28.
                                if (!followEntry.read) {
                                    background = CommunityActivity.blendColor(accent, background, 0.1f);
                                }
                                entryRow.setBackground(communityActivity2.createRoundedBackground(background, CommunityActivity.blendColor(accent, CommunityActivity.borderColor, 0.28f), 1, 16.0f));
                                View avatarView = communityActivity2.createAvatarView("builtin:" + followEntry.avatar, 48);
                                entryRow.addView(avatarView, new LinearLayout.LayoutParams(communityActivity2.dpToPx(48.0f), communityActivity2.dpToPx(48.0f)));
                                LinearLayout textColumn = new LinearLayout(communityActivity2);
                                textColumn.setOrientation(LinearLayout.VERTICAL);
                                TextView nameView = communityActivity2.createTextView(followEntry.nickname, 14.0f, CommunityActivity.parseHexColor(followEntry.nicknameColor), Gravity.START);
                                nameView.setTypeface(communityActivity2.typeface, Typeface.BOLD);
                                textColumn.addView(nameView);
                                textColumn.addView(communityActivity2.createTextView("like".equals(followEntry.kind) ? "赞了你的动态" : "关注了你", 11.5f, CommunityActivity.inkColor, Gravity.START), communityActivity2.createLayoutParams(-1, -2, 2, 0));
                                boolean isLike = "like".equals(followEntry.kind);
                                int mutedColor = CommunityActivity.mutedInkColor;
                                // A quoted post preview appears only for likes whose preview is
                                // non-empty, limited to two lines with an ending ellipsis.
                                if (isLike && !TextUtils.isEmpty(followEntry.postPreview)) {
                                    TextView quoteView = communityActivity2.createTextView(StringConcat.concat(new StringBuilder("“"), followEntry.postPreview, "”"), 10.5f, mutedColor, Gravity.START);
                                    quoteView.setMaxLines(2);
                                    quoteView.setEllipsize(TextUtils.TruncateAt.END);
                                    textColumn.addView(quoteView, communityActivity2.createLayoutParams(-1, -2, 3, 0));
                                }
                                // Width 0 with weight 1 lets the text column take whatever space
                                // is left after the 48 dp avatar and the fixed 70 dp side column.
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                                layoutParams.leftMargin = communityActivity2.dpToPx(10.0f);
                                entryRow.addView(textColumn, layoutParams);
                                LinearLayout sideColumn = new LinearLayout(communityActivity2);
                                sideColumn.setOrientation(LinearLayout.VERTICAL);
                                sideColumn.setGravity(Gravity.END);
                                sideColumn.addView(communityActivity2.createTextView(CommunityActivity.formatRelativeTime(followEntry.createdAt), 9.5f, mutedColor, Gravity.END));
                                sideColumn.addView(communityActivity2.createTextView("›", 22.0f, mutedColor, Gravity.END), new LinearLayout.LayoutParams(communityActivity2.dpToPx(28.0f), communityActivity2.dpToPx(30.0f)));
                                entryRow.addView(sideColumn, new LinearLayout.LayoutParams(communityActivity2.dpToPx(70.0f), LinearLayout.LayoutParams.WRAP_CONTENT));
                                // One listener in mode 3 serves the avatar, the name and the whole
                                // row, so a tap anywhere on the entry has the same effect.
                                ActionClickListener4 actionClickListener = new ActionClickListener4(communityActivity2, followDialog, followEntry, 3);
                                avatarView.setOnClickListener(actionClickListener);
                                nameView.setOnClickListener(actionClickListener);
                                entryRow.setOnClickListener(actionClickListener);
                                listLayout.addView(entryRow, communityActivity2.createLayoutParams(-1, -2, 0, 8));
                            }
                        }
                    }
                }
                return;
            case 2:
                MainActivity mainActivity = (MainActivity) this.activity;
                // The options are the option views, and mode is a one-element array whose first
                // item is the current mode key, compared against each view's tag.
                ArrayList options = (ArrayList) this.data;
                String[] mode = (String[]) this.value;
                LinearLayout intervalLayout = (LinearLayout) this.holder;
                LinearLayout fixedLayout = (LinearLayout) this.dialog;
                Iterator it = options.iterator();
                while (it.hasNext()) {
                    TextView optionView = (TextView) it.next();
                    // Only views whose tag equals mode[0] are drawn selected, with a yellow-cream
                    // blend fill and a dark border; the rest get a cream fill and the border
                    // colour.
                    boolean selected = mode[0].equals(optionView.getTag());
                    int fill = MainActivity.colorCream;
                    if (selected) {
                        fill = MainActivity.blendColors(MainActivity.colorYellow, MainActivity.colorCream, 0.3f);
                    }
                    optionView.setBackground(mainActivity.roundedBackground(fill, selected ? MainActivity.colorTextDark : MainActivity.colorBorder, 2, 14.0f));
                }
                // Any mode other than "interval" or "fixed" hides both layouts.
                intervalLayout.setVisibility("interval".equals(mode[0]) ? View.VISIBLE : View.GONE);
                fixedLayout.setVisibility("fixed".equals(mode[0]) ? View.VISIBLE : View.GONE);
                return;
            case 3:
                MainActivity mainActivity2 = (MainActivity) this.activity;
                final Dialog lookupDialog = (Dialog) this.dialog;
                final TextView sendButton = (TextView) this.value;
                final Announcement announcement = (Announcement) this.data;
                final String account = (String) this.holder;
                // Stops when the activity is finishing or destroyed or the lookup dialog has
                // closed, so no dialog is built for a screen that is going away.
                if (!mainActivity2.isFinishing() && !mainActivity2.isDestroyed()) {
                    if (lookupDialog.isShowing()) {
                        // The send button is restored on both success and failure, so the user can
                        // try again.
                        sendButton.setEnabled(true);
                        sendButton.setText("发送验证码");
                        // A set enabled flag marks a successful lookup, and its title field
                        // carries the challenge id. Otherwise the id field holds the text shown in
                        // the toast below.
                        if (announcement.enabled) {
                            // The lookup dialog is dismissed before the code dialog is built, so
                            // the two are never on screen together.
                            lookupDialog.dismiss();
                            final Dialog codeDialog = new Dialog(mainActivity2);
                            codeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            LinearLayout codePanel = mainActivity2.createResetPasswordView(codeDialog, 2);
                            // The challenge id and the expiry sit in one-element arrays, so the
                            // verify and resend listeners built below share the same mutable
                            // slots.
                            final String[] challengeId = new String[]{announcement.title};
                            // The expiry is now plus 600000 ms, which is 10 minutes, matching the
                            // hint text.
                            final long[] expiresAt = new long[]{System.currentTimeMillis() + 600000};
                            TextView hintView = mainActivity2.createTextView("如账号存在，验证码已发送至该账号绑定的密保邮箱。请输入 6 位验证码，验证码将在10分钟后失效。", 12.0f, MainActivity.colorTextMuted, Gravity.START);
                            hintView.setLineSpacing(mainActivity2.dpToPx(3.0f), 1.0f);
                            codePanel.addView(hintView, mainActivity2.createMarginParams(-1, -2, 14, 0));
                            final EditText codeInput = mainActivity2.createInputField("", "请输入6位验证码");
                            codeInput.setSingleLine(true);
                            // The length filter caps the code at six characters.
                            codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                            // The new filter array replaces any filters the field was created
                            // with.
                            codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                            codePanel.addView(mainActivity2.createLabeledField("邮箱验证码", codeInput), mainActivity2.createMarginParams(-1, -2, 12, 0));
                            TextView verifyButton = mainActivity2.createTextView("验证并继续", 14.0f, MainActivity.colorTextDark, Gravity.CENTER);
                            verifyButton.setTypeface(mainActivity2.typeface, Typeface.BOLD);
                            verifyButton.setBackground(mainActivity2.roundedBackground(MainActivity.colorYellow, MainActivity.colorTextDark, 2, 15.0f));
                            // ConfirmClickListener in mode 0 gets the input, the expiry slot, the
                            // button, the challenge slot and the dialog for the verify step.
                            verifyButton.setOnClickListener(new ConfirmClickListener(mainActivity2, codeInput, expiresAt, verifyButton, challengeId, codeDialog, 0));
                            codePanel.addView(verifyButton, mainActivity2.createMarginParams(-1, mainActivity2.dpToPx(48.0f), 15, 0));
                            codePanel.addView(mainActivity2.createTextView("60秒后可重新发送 · 验证码10分钟内有效 · 最多输入错误5次", 10.0f, MainActivity.colorTextMuted, Gravity.CENTER), mainActivity2.createMarginParams(-1, -2, 9, 0));
                            final TextView resendButton = mainActivity2.createTextView("60秒后可重新发送", 11.0f, MainActivity.colorTextMuted, Gravity.CENTER);
                            resendButton.setBackground(mainActivity2.roundedBackground(MainActivity.colorCream, MainActivity.colorBorder, 1, 13.0f));
                            // The resend listener gets the account plus the same expiry and
                            // challenge slots as the verify listener.
                            resendButton.setOnClickListener(new EntryClickListener(codeDialog, codeInput, resendButton, mainActivity2, account, expiresAt, challengeId));
                            codePanel.addView(resendButton, mainActivity2.createMarginParams(-1, mainActivity2.dpToPx(40.0f), 8, 0));
                            // The countdown starts as soon as the resend button is added, before
                            // the dialog is shown.
                            mainActivity2.startResendCountdown(resendButton, codeDialog);
                            codePanel.addView(mainActivity2.createFooterText(), mainActivity2.createMarginParams(-1, -2, 11, 0));
                            mainActivity2.showDialogSized(codeDialog, codePanel, 0.9f);
                            return;
                        }
                        Toast.makeText(mainActivity2, announcement.id, Toast.LENGTH_LONG).show();
                        return;
                    }
                    return;
                }
                return;
            case 4:
                MainActivity mainActivity3 = (MainActivity) this.activity;
                // The data slot is the shared challenge-id array, and its current first element is
                // read.
                String challenge = ((String[]) this.data)[0];
                String code;
                Announcement verifyResult;
                // The code is read only when a challenge id exists, because of short-circuit
                // evaluation. After trimming it must be exactly six digits: " 123456 " passes and
                // is sent as 123456, while "12345" or "12a456" get the prompt message and no
                // request is made.
                if (!TextUtils.isEmpty(challenge) && (code = (String) this.holder).trim().matches("^\\d{6}$")) {
                    try {
                        HttpResponse response = mainActivity3.session.postJson("/api/v1/auth/password-recovery/verify-code", new JSONObject().put("challengeId", challenge).put("verificationCode", code.trim()));
                        // An unconfigured recovery service is reported before the status is
                        // checked.
                        if (AccountApi.isNotConfigured(response)) {
                            verifyResult = new Announcement("邮箱验证码找回服务尚未配置，请稍后再试");
                        } else {
                            int status = response.status;
                            if (status >= 200 && status < 300) {
                                // A 2xx reply still fails when passwordResetToken is missing or
                                // empty; on success the token travels in the result to the next
                                // step.
                                String resetToken = response.body.optString("passwordResetToken", "");
                                verifyResult = TextUtils.isEmpty(resetToken)
                                        ? new Announcement("服务器返回的改密凭证不完整")
                                        : new Announcement(true, "邮箱验证成功", "", "", resetToken, "");
                            } else {
                                verifyResult = new Announcement(response.errorMessage("验证码验证失败"));
                            }
                        }
                    } catch (Exception e) {
                        // Any exception, including one from building the JSON body, becomes the
                        // connection-error message.
                        verifyResult = new Announcement("暂时无法连接服务器，请检查网络后重试");
                    }
                } else {
                    verifyResult = new Announcement("请输入6位邮箱验证码");
                }
                // Every outcome, success or failure, reaches TaskRunner mode 6 on the UI thread
                // along with the dialog and button.
                mainActivity3.runOnUiThread(new TaskRunner(mainActivity3, (Dialog) this.dialog, (TextView) this.value, verifyResult, 6));
                return;
            case 5:
                final MainActivity mainActivity4 = (MainActivity) this.activity;
                SyncResult syncResult = (SyncResult) this.data;
                final ShareInvite shareInvite = (ShareInvite) this.value;
                final Dialog confirmDialog = (Dialog) this.dialog;
                final Dialog parentDialog = (Dialog) this.holder;
                // On failure only a toast is shown, and both dialogs stay open.
                if (!syncResult.success) {
                    Toast.makeText(mainActivity4, syncResult.message, Toast.LENGTH_LONG).show();
                    return;
                }
                // The member and its pending entries are removed locally before the dialogs close
                // and showShareDialog is called, so that call runs after the local state has
                // changed.
                mainActivity4.shareStore.removeMember(shareInvite.memberId);
                mainActivity4.shareStore.dropPendingFor(shareInvite.memberId);
                confirmDialog.dismiss();
                parentDialog.dismiss();
                mainActivity4.showShareDialog();
                Toast.makeText(mainActivity4, "共享已解除，本机原有内容已保留", Toast.LENGTH_SHORT).show();
                return;
            case 6:
                MainActivity mainActivity5 = (MainActivity) this.activity;
                String passwordResetToken = (String) this.data;
                AuthResult resetResult;
                // An empty token means the email must be verified again, and no request is sent.
                if (TextUtils.isEmpty(passwordResetToken)) {
                    resetResult = new AuthResult(false, "改密凭证已失效，请重新验证邮箱");
                } else {
                    String newPassword = (String) this.holder;
                    // String.length counts UTF-16 units and the range 8 to 72 is inclusive: 7
                    // characters are rejected, 8 and 72 are accepted, and 73 is rejected.
                    if (newPassword.length() >= 8 && newPassword.length() <= 72) {
                        try {
                            HttpResponse response = mainActivity5.session.postJson("/api/v1/auth/password-recovery/complete", new JSONObject().put("passwordResetToken", passwordResetToken).put("newPassword", newPassword));
                            if (AccountApi.isNotConfigured(response)) {
                                resetResult = new AuthResult(false, "邮箱验证码找回服务尚未配置，请稍后再试");
                            } else {
                                int status = response.status;
                                // Only a 2xx status counts as success; other statuses use the
                                // server's error text, with a fallback.
                                resetResult = status >= 200 && status < 300 ? new AuthResult(true, "密码修改成功")
                                        : new AuthResult(false, response.errorMessage("密码修改失败，请稍后再试"));
                            }
                        } catch (Exception e) {
                            resetResult = AccountApi.networkError();
                        }
                    } else {
                        resetResult = new AuthResult(false, "密码需为8至72位");
                    }
                }
                // Every outcome goes to TaskRunner mode 7 on the UI thread.
                mainActivity5.runOnUiThread(new TaskRunner(mainActivity5, (Dialog) this.dialog, (TextView) this.value, resetResult, 7));
                return;
            default:
                MainActivity mainActivity6 = (MainActivity) this.activity;
                // Does nothing when the activity is finishing or destroyed.
                if (!mainActivity6.isFinishing() && !mainActivity6.isDestroyed()) {
                    AuthResult accountResult = (AuthResult) this.data;
                    if (!accountResult.success) {
                        // On failure the delete button is re-enabled and its label restored, so
                        // the user can try again.
                        TextView deleteButton = (TextView) this.value;
                        deleteButton.setEnabled(true);
                        deleteButton.setText("确认删除");
                        Toast.makeText(mainActivity6, accountResult.message, Toast.LENGTH_LONG).show();
                    } else {
                        // On success, background tasks are stopped and the live connection is
                        // marked inactive and disconnected before the session is cleared. Each
                        // step is skipped when its object is null.
                        mainActivity6.stopBackgroundTasks();
                        LiveConnection liveConnection = mainActivity6.liveConnection;
                        if (liveConnection != null) {
                            liveConnection.active = false;
                            HttpURLConnection connection = liveConnection.connection;
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                        mainActivity6.session.clearSession();
                        Dialog verifyDialog = (Dialog) this.dialog;
                        // Each dialog is dismissed only if it is still showing.
                        if (verifyDialog.isShowing()) {
                            verifyDialog.dismiss();
                        }
                        Dialog rootDialog = (Dialog) this.holder;
                        if (rootDialog.isShowing()) {
                            rootDialog.dismiss();
                        }
                        // updateAccountState(false) runs only after the session is cleared and the
                        // dialogs are closed.
                        mainActivity6.updateAccountState(false);
                        Toast.makeText(mainActivity6, "云端账号已永久删除，本地档案和纪念日志已保留", Toast.LENGTH_LONG).show();
                    }
                }
                return;
        }
    }

    /**
     * Type 2: the fixed-mode layout goes into the dialog slot, which works because a LinearLayout
     * is a View and so a KeyEvent.Callback.
     */
    public UiTask(MainActivity mainActivity, ArrayList options, String[] mode, LinearLayout intervalLayout, LinearLayout fixedLayout) {
        this.type = 2;
        this.activity = mainActivity;
        this.data = options;
        this.value = mode;
        this.holder = intervalLayout;
        this.dialog = fixedLayout;
    }

    /**
     * Type chosen by the caller and used by types 4 and 6: data is the challenge slot or the reset
     * token, holder is the entered code or the new password, and value is the button passed on to
     * TaskRunner.
     */
    public UiTask(MainActivity mainActivity, Serializable serializable, String input, Dialog dialog, TextView textView, int type) {
        this.type = type;
        this.activity = mainActivity;
        this.data = serializable;
        this.holder = input;
        this.dialog = dialog;
        this.value = textView;
    }

    /**
     * Type 1: the value slot holds the list kind, which is compared with "like".
     */
    public UiTask(CommunityActivity communityActivity, Dialog dialog, LinearLayout linearLayout, FollowState followState, String kind) {
        this.type = 1;
        this.activity = communityActivity;
        this.dialog = dialog;
        this.holder = linearLayout;
        this.data = followState;
        this.value = kind;
    }

    /**
     * General form used for types 0 and 5 and the default branch. Its holder accepts either a
     * Dialog or a LinearLayout, since both implement KeyEvent.Callback.
     */
    public UiTask(Activity activity, Object data, Object value, Dialog dialog, KeyEvent.Callback callback, int type) {
        this.type = type;
        this.activity = activity;
        this.data = data;
        this.value = value;
        this.dialog = dialog;
        this.holder = callback;
    }
}
