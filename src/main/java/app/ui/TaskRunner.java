/*
 * Runs one of eleven unrelated jobs chosen by `taskType`, with up to four untyped arguments whose
 * meaning depends on the case. Cases 1, 3 and 4 do blocking network or account work and then post
 * a follow-up to the UI thread. Case 9 runs a payment and posts its outcome to `mainHandler`. Case
 * 8 calls its callback directly on the thread that runs it. The other cases change views and
 * dialogs, so they need the UI thread. Each case casts its arguments, so a caller must pass
 * exactly the types that case expects.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.zalvivex.community.CommunityActivity;
import com.zalvivex.memory.MainActivity;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TaskRunner implements Runnable {
    public final int taskType;
    public final Object target;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;

    public TaskRunner(Object target, Object arg1, Object arg2, Object arg3, int taskType) {
        this.taskType = taskType;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }

    @Override public void run() {
        switch (taskType) {
            case 0: {
                CommunityActivity activity = (CommunityActivity) target;
                Post post = (Post) arg1;
                ProfileResult profileResult = (ProfileResult) arg2;
                ItemList postsResult = (ItemList) arg3;
                // The result is applied only if the user is still viewing this post author's
                // profile. Otherwise a late response would overwrite a different screen.
                if ("user_profile".equals(activity.currentSection) && activity.selectedProfile != null && post.authorId.equals(activity.selectedProfile.userId)) {
                    if (profileResult.success) activity.selectedProfile = profileResult.profile;
                    // The profile and the post list are each replaced only on their own success,
                    // so one failed request keeps the old data for that part.
                    if (postsResult.success) {
                        activity.posts.clear();
                        activity.posts.addAll(postsResult.items);
                    }
                    // Redraws the section from the updated fields. Only a failed profile load
                    // shows a toast.
                    activity.switchSection("user_profile", false);
                    if (!profileResult.success) {
                        Toast.makeText(activity, (String) profileResult.message, Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
            case 1: {
                String type = (String) arg1;
                CommunityActivity activity = (CommunityActivity) target;
                Dialog dialog = (Dialog) arg2;
                LinearLayout listContainer = (LinearLayout) arg3;
                String baseUrl = "/api/v1/community/notifications/" +
                    CommunityApiClient.encodeSegment(type);

                FollowState state;
                try {
                    HttpResponse response = activity.communityStore.requestWithRefresh("GET", baseUrl, null);
                    // Only 2xx responses are parsed. Other statuses use the server's message or a
                    // fixed fallback, and exceptions give a connection-failure message.
                    if (response.statusCode >= 200 && response.statusCode < 300) {
                        ArrayList itemList = new ArrayList();
                        JSONArray array = response.body.optJSONArray("notifications");
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.optJSONObject(i);
                                if (item == null) continue;
                                FollowEntry messageItem = new FollowEntry();
                                messageItem.kind = item.optString("kind", type);
                                messageItem.actorId = item.optString("actorId", "");
                                messageItem.nickname = item.optString("nickname", "猫狗盆用户");
                                messageItem.nicknameColor = item.optString("nicknameColor", "#3B302A");
                                // The avatar index is clamped to 0–19. For example, 25 becomes 19
                                // and -3 becomes 0.
                                messageItem.avatar = Math.max(0, Math.min(19, item.optInt("avatar", 0)));
                                messageItem.postPreview = item.optString("postPreview", "");
                                // A missing timestamp falls back to the current time.
                                messageItem.createdAt = item.optLong("createdAt", System.currentTimeMillis());
                                messageItem.read = item.optBoolean("read", false);
                                // Entries without an actor are skipped
                                if (!TextUtils.isEmpty(messageItem.actorId)) itemList.add(messageItem);
                            }
                        }
                        state = new FollowState(true, "", itemList, 0);
                    } else {
                        state = new FollowState(false,
                            response.messageOr("消息载入失败"), null, 0);
                    }
                } catch (Exception error) {
                    state = new FollowState(false, "暂时无法连接服务器", null, 0);
                }

                // Notifications of this type are marked read only after a successful load, and
                // then the result goes to the UI thread.
                if (state.success) activity.communityStore.markNotificationRead(type);
                activity.runOnUiThread(new UiTask(activity, dialog, listContainer,
                    state, type));
                return;
            }
            case 2: {
                CommunityActivity activity = (CommunityActivity) target;
                TextView button = (TextView) arg1;
                // The button is re-enabled on both outcomes, so the user can retry after a
                // failure.
                button.setEnabled(true);
                ActionResult followState = (ActionResult) arg2;
                if (!followState.success) {
                    Toast.makeText(activity, (String) followState.message, Toast.LENGTH_SHORT).show();
                } else {
                    // On success, the returned flag is stored on the `FollowUser` and picks the
                    // button label, and then the feed reloads.
                    button.setText((((FollowUser) arg3).following = followState.data) ? "已关注" : "＋关注");
                    activity.loadFeed(false);
                }
                return;
            }
            case 3: {
                MainActivity activity = (MainActivity) target;
                AccountApi session = activity.session;
                String account = (String) arg1;
                // Runs a blocking lookup, then hands the result, the dialog and the text view to a
                // UiTask on the UI thread.
                Announcement lookupResult = session.lookupAccount(account);
                activity.runOnUiThread(new UiTask(activity, (Dialog) arg2, (TextView) arg3, lookupResult, account));
                return;
            }
            case 4: {
                MainActivity mainActivity = (MainActivity) target;
                AccountApi session = mainActivity.session;
                String passwordToken = (String) arg1;
                AuthResult result;
                // An empty reset token ends the flow before any request is sent.
                if (TextUtils.isEmpty(passwordToken)) {
                    result = new AuthResult("临时密码凭证已失效，请联系客服重新处理", true);
                } else {
                    String newPassword = (String) arg2;
                    // The length limits are inclusive: 7 characters are rejected and 72 are
                    // accepted.
                    if (newPassword.length() >= 8 && newPassword.length() <= 72) {
                        try {
                            HttpResponse response = session.postJson("/api/v1/auth/temporary-password/complete",
                                new JSONObject().put("passwordResetToken", passwordToken).put("newPassword", newPassword)
                                    .put("deviceId", session.deviceId));
                            int statusCode = response.statusCode;
                            // 404 / 501 mean the server does not offer this endpoint yet
                            result = statusCode != 404 && statusCode != 501 ? session.toAuthResult(response, "新密码设置成功")
                                : new AuthResult("临时密码服务尚未启用，请联系客服", true);
                        } catch (Exception error) {
                            // Any exception, including JSON building, maps to the shared
                            // network-error result.
                            result = AccountApi.networkError();
                        }
                    } else {
                        result = new AuthResult(false, "密码需为 8 至 72 位");
                    }
                }
                TextView button = (TextView) arg3;
                // The button and the result go back to the UI thread as a TaskRunnable2 of kind 5.
                mainActivity.runOnUiThread(new TaskRunnable2(mainActivity, button, result, 5));
                return;
            }
            case 5: {
                Dialog previewDialog = (Dialog) target;
                // A late image load is dropped if the preview dialog has already closed.
                if (!previewDialog.isShowing()) return;
                Bitmap image = (Bitmap) arg1;
                TextView status = (TextView) arg2;
                if (image == null) {
                    status.setText("图片载入失败，请返回后重试");
                } else {
                    CropView cropView = (CropView) arg3;
                    // The CropView draws the new bitmap after `invalidate`, and then the status
                    // text switches to usage help.
                    cropView.bitmap = image;
                    cropView.invalidate();
                    status.setText("手指滑动或缩放图片选择展示范围");
                }
                return;
            }
            case 6: {
                MainActivity activity = (MainActivity) target;
                // Does nothing if the activity or the dialog is gone, because adding a dialog to a
                // finishing activity is not allowed.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                Dialog previousDialog = (Dialog) arg1;
                if (!previousDialog.isShowing()) return;
                TextView verifyButton = (TextView) arg2;
                verifyButton.setEnabled(true);
                verifyButton.setText("验证并继续");
                Announcement verifyCode = (Announcement) arg3;
                // On failure, the dialog stays open and the text in `verifyCode.id` is shown as a
                // toast.
                if (!verifyCode.enabled) {
                    Toast.makeText(activity, verifyCode.id, Toast.LENGTH_LONG).show();
                    return;
                }
                previousDialog.dismiss();
                // Verification passed: show the new-password dialog
                Dialog passwordDialog = new Dialog(activity);
                passwordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LinearLayout passwordLayout = activity.createResetPasswordView(passwordDialog, 3);
                passwordLayout.addView(activity.createTextView("邮箱验证已通过，请设置新的登录密码。", 12.0f, MainActivity.colorTextMuted, Gravity.START), activity.createMarginParams(-1, -2, 14, 0));
                EditText newPasswordInput = activity.createInputField("", "请输入8至72位新密码");
                // The password variation masks the typed characters.
                newPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordLayout.addView(activity.createLabeledField("新密码", newPasswordInput), activity.createMarginParams(-1, -2, 12, 0));
                EditText confirmPasswordInput = activity.createInputField("", "请再次输入新密码");
                confirmPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordLayout.addView(activity.createLabeledField("确认新密码", confirmPasswordInput));
                int colorTextDark = MainActivity.colorTextDark;
                TextView confirmButton = activity.createTextView("修改密码", 14.0f, colorTextDark, Gravity.CENTER);
                confirmButton.setTypeface(activity.typeface, Typeface.BOLD);
                confirmButton.setBackground(activity.roundedBackground(MainActivity.colorYellow, colorTextDark, 2, 15.0f));
                // The confirm listener receives both inputs, the button, `verifyCode.updatedAt`,
                // the new dialog and tag 1.
                confirmButton.setOnClickListener(new ConfirmClickListener(activity, newPasswordInput, confirmPasswordInput, confirmButton, verifyCode.updatedAt, passwordDialog, 1));
                passwordLayout.addView(confirmButton, activity.createMarginParams(-1, activity.dpToPx(48.0f), 15, 0));
                passwordLayout.addView(activity.createFooterText(), activity.createMarginParams(-1, -2, 10, 0));
                activity.showDialogSized(passwordDialog, passwordLayout, 0.9f);
                return;
            }
            case 7: {
                MainActivity activity = (MainActivity) target;
                if (activity.isFinishing() || activity.isDestroyed()) return;
                Dialog previousDialog = (Dialog) arg1;
                if (!previousDialog.isShowing()) return;
                TextView button = (TextView) arg2;
                button.setEnabled(true);
                button.setText("修改密码");
                AuthResult authResult = (AuthResult) arg3;
                // A failed change keeps the dialog open for another try. Success closes it and
                // returns to the sign-in screen.
                if (!authResult.success) {
                    Toast.makeText(activity, authResult.message, Toast.LENGTH_LONG).show();
                    return;
                }
                previousDialog.dismiss();
                activity.showAuthScreen(false);
                Toast.makeText(activity, "密码修改成功，请使用新密码登录", Toast.LENGTH_LONG).show();
                return;
            }
            case 8: {
                String shareId = (String) arg1;
                String account = (String) arg2;
                ResultListener callback = (ResultListener) arg3;
                ApiClient apiClient = (ApiClient) target;
                HttpURLConnection urlConnection = null;
                try {
                    // shareId is URL-encoded as a path segment. account goes to openConnection as
                    // its third argument.
                    urlConnection = apiClient.openConnection("/api/v1/shares/" +
                        URLEncoder.encode(shareId, "UTF-8"), "DELETE", account);
                    int status = urlConnection.getResponseCode();
                    JSONObject body = ApiClient.readBody(urlConnection, status);
                    // For example, a 403 without a server message reports the fallback text with
                    // "（403）" appended.
                    if (status < 200 || status >= 300) {
                        callback.onResult(new SyncResult(false,
                            body.optString("message", "解除共享失败（" + status + "）"), ""));
                    } else {
                        // On success the callback gets the removed `shareId`. Failures pass an
                        // empty string.
                        callback.onResult(new SyncResult(true, "共享已解除", shareId));
                    }
                } catch (Exception error) {
                    callback.onResult(new SyncResult(false, "连接中转服务器失败，请稍后重试", ""));
                } finally {
                    // The connection is closed on every path, including when the callback itself
                    // throws.
                    if (urlConnection != null) urlConnection.disconnect();
                }
                return;
            }
            case 9: {
                PaymentManager paymentManager = (PaymentManager) target;
                String message = (String) arg1;
                MainActivityTask successCallback = (MainActivityTask) arg2;
                PayCallback cancelCallback = (PayCallback) arg3;
                // Returns before paying if the manager has been released, the session isn't ready,
                // or the activity is ending. In those cases neither callback is run.
                if (paymentManager.released || !paymentManager.session.isReady() || paymentManager.activity.isFinishing() || paymentManager.activity.isDestroyed()) return;
                try {
                    // `payV2` blocks this thread until the payment flow returns, so this case must
                    // run off the main thread.
                    Map<String, String> payResult = new PayTask(paymentManager.activity).payV2(message, true);
                    String resultStatus = payResult == null ? null : payResult.get("resultStatus");
                    // Only a `resultStatus` of "9000" reaches the success callback. Any other
                    // status, a null result or an exception goes to the cancel callback on
                    // `mainHandler`.
                    if ("9000".equals(resultStatus)) {
                        paymentManager.mainHandler.post(new MultiTaskRunnable(paymentManager, successCallback, 12));
                    } else {
                        paymentManager.mainHandler.post(new MultiTaskRunnable(paymentManager, cancelCallback, 13));
                    }
                } catch (Exception error) {
                    paymentManager.mainHandler.post(new MultiTaskRunnable(paymentManager, cancelCallback, 13));
                }
                return;
            }
            default: {
                Bitmap previewBitmap = (Bitmap) target;
                // A null bitmap means the load failed, and the view is left as it was.
                if (previewBitmap != null) {
                    ImageView imageView = (ImageView) arg2;
                    Object currentTag = imageView.getTag();
                    String expectedTag = (String) arg1;
                    // Only apply the bitmap if the view still expects this image
                    if (expectedTag.equals(currentTag)) {
                        imageView.setImageBitmap(previewBitmap);
                        Runnable onLoaded = (Runnable) arg3;
                        if (onLoaded != null) onLoaded.run();
                    }
                }
                return;
            }
        }
    }
}
