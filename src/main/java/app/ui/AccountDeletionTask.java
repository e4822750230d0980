/*
 * Runs one network step of account deletion, chosen by mode: 0 asks the server to email a code
 * after checking the current password, 1 checks a 6-digit code and obtains a deletion token, and
 * any other mode sends a DELETE carrying that token. Each step first checks its input and the
 * session token held by activity.session, so no request goes out when either is missing. The
 * outcome is wrapped in an Announcement or AuthResult and handed to runOnUiThread: through
 * AccountDialogTask for the first two steps and through UiTask mode 7 for the last.
 */
package app.ui;

import android.app.Dialog;
import android.text.TextUtils;
import android.widget.TextView;

import com.zalvivex.memory.MainActivity;

import org.json.JSONObject;

public final class AccountDeletionTask implements Runnable {
    public final MainActivity activity;
    /**
     * mode picks the step in run; input is the password, the code or the deletion token, depending
     * on that step.
     */
    public final String input; public final TextView view; public final Dialog dialog; public final Dialog resultDialog; public final int mode;

    public AccountDeletionTask(MainActivity activity, String input, Dialog dialog, TextView view, Dialog resultDialog, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
        this.dialog = dialog;
        this.view = view;
        this.resultDialog = resultDialog;
    }

    @Override
    public final void run() {
        Announcement result;
        switch (mode) {
            case 0: {
                MainActivity activity = this.activity;
                String input = this.input;
                Dialog dialog = this.dialog;
                TextView view = this.view;
                Dialog resultDialog = this.resultDialog;
                AccountApi api = activity.session;
                // An empty password or one longer than 72 characters is rejected locally; 72 is
                // also the upper bound the new-password form in ConfirmClickListener enforces.
                if (input.isEmpty() || input.length() > 72) {
                    result = new Announcement("请输入当前账号密码");
                } else if (TextUtils.isEmpty(api.token)) {
                    result = new Announcement("登录已失效，请重新登录");
                } else {
                    // The catch below covers both JSONObject.put and the request, so any failure
                    // in either becomes the same connection message.
                    try {
                        HttpResponse response = api.request("POST", "/api/v1/auth/account-deletion/request-code", new JSONObject().put("password", input), api.token);
                        // The not-configured check comes before the status check, so such a
                        // response gets its own message whatever its status code.
                        if (AccountApi.isNotConfigured(response)) {
                            result = new Announcement("邮箱验证码服务尚未配置，请稍后再试");
                        } else if (response.statusCode >= 200 && response.statusCode < 300) {
                            // On success the server's maskedEmail, or an empty string when absent,
                            // is passed as the fourth argument.
                            result = new Announcement(true, "验证码已发送", "", response.body.optString("maskedEmail", ""), "", "");
                        } else {
                            result = new Announcement(response.errorMessage("验证码发送失败，请稍后再试"));
                        }
                    } catch (Exception ignored) {
                        result = new Announcement("暂时无法连接服务器，请检查网络后重试");
                    }
                }
                activity.runOnUiThread(new AccountDialogTask(activity, dialog, view, result, resultDialog, 0));
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                String input = this.input;
                Dialog dialog = this.dialog;
                TextView view = this.view;
                Dialog resultDialog = this.resultDialog;
                AccountApi api = activity.session;
                // Surrounding spaces are dropped before matching, so " 123456 " passes and is sent
                // as "123456", while "12345" or "12a456" fail.
                if (!input.trim().matches("^\\d{6}$")) {
                    result = new Announcement("请输入6位邮箱验证码");
                } else if (TextUtils.isEmpty(api.token)) {
                    result = new Announcement("登录已失效，请重新登录");
                } else {
                    try {
                        HttpResponse response = api.request("POST", "/api/v1/auth/account-deletion/verify-code", new JSONObject().put("verificationCode", input.trim()), api.token);
                        if (AccountApi.isNotConfigured(response)) {
                            result = new Announcement("邮箱验证码服务尚未配置，请稍后再试");
                        } else if (response.statusCode >= 200 && response.statusCode < 300) {
                            // A 2xx answer without deletionToken is still treated as a failure,
                            // because the DELETE step has nothing to send without it.
                            String deletionToken = response.body.optString("deletionToken", "");
                            result = TextUtils.isEmpty(deletionToken)
                                    ? new Announcement("服务器返回的注销凭证不完整")
                                    : new Announcement(true, "邮箱验证成功", "", "", "", deletionToken);
                        } else {
                            result = new Announcement(response.errorMessage("验证码验证失败"));
                        }
                    } catch (Exception ignored) {
                        result = new Announcement("暂时无法连接服务器，请检查网络后重试");
                    }
                }
                activity.runOnUiThread(new AccountDialogTask(activity, dialog, view, result, resultDialog, 1));
                return;
            }
            // Reached with mode 2 from the second constructor; here input is sent as
            // deletionToken.
            default: {
                MainActivity activity = this.activity;
                String input = this.input;
                TextView view = this.view;
                Dialog dialog = this.dialog;
                Dialog resultDialog = this.resultDialog;
                AccountApi api = activity.session;
                AuthResult deletionResult;
                if (TextUtils.isEmpty(input)) {
                    deletionResult = new AuthResult(false, "注销确认已失效，请重新验证邮箱");
                } else if (TextUtils.isEmpty(api.token)) {
                    // The (message, flag) form of AuthResult is used here and for server errors;
                    // its flag is true when no token is held or when the server answered 401.
                    deletionResult = new AuthResult("登录已失效，请重新登录", true);
                } else {
                    try {
                        HttpResponse response = api.request("DELETE", "/api/v1/auth/account", new JSONObject().put("deletionToken", input), api.token);
                        if (AccountApi.isNotConfigured(response)) {
                            deletionResult = new AuthResult(false, "邮箱验证码服务尚未配置，请稍后再试");
                        } else if (response.statusCode >= 200 && response.statusCode < 300) {
                            deletionResult = new AuthResult(true, "云端账号已永久删除");
                        } else {
                            deletionResult = new AuthResult(
                                    response.errorMessage("云端账号删除失败，请稍后再试"),
                                    response.statusCode == 401
                            );
                        }
                    } catch (Exception ignored) {
                        // Network and JSON failures take the shared AccountApi.networkError result
                        // instead of a local message.
                        deletionResult = AccountApi.networkError();
                    }
                }
                // view, dialog and resultDialog are passed on unchanged, so UiTask mode 7 can
                // update them on the UI thread.
                activity.runOnUiThread(new UiTask(activity, deletionResult, view, dialog, resultDialog, 7));
            }
        }
    }

    /**
     * Fixes mode at 2, the DELETE step; view comes before dialog here, the reverse of the
     * six-argument constructor.
     */
    public AccountDeletionTask(MainActivity activity, String input, TextView view, Dialog dialog, Dialog resultDialog) {
        this.mode = 2;
        this.activity = activity;
        this.input = input;
        this.view = view;
        this.dialog = dialog;
        this.resultDialog = resultDialog;
    }
}
