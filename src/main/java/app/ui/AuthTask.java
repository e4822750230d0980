/*
 * Validates sign-up or sign-in input and posts it as JSON to the account API held in
 * activity.session, then hands the resulting AuthResult to a LoginDialogTask through
 * runOnUiThread. Registration checks nickname, account, password length and recovery email in that
 * order and keeps only the first failure as its message. Login checks only the account format and
 * a non-empty password. Validation failures and exceptions from building or sending the request
 * both become a failed AuthResult, so they reach the UI as a result rather than as a thrown
 * exception.
 */
package app.ui;

import android.text.TextUtils;
import android.widget.TextView;

import com.zalvivex.memory.MainActivity;

import java.text.Normalizer;
import java.util.Locale;

import org.json.JSONObject;

/**
 * All inputs are captured as final fields at construction, so run works on a fixed snapshot. The
 * runOnUiThread call at the end points to run being executed off the UI thread.
 */
public final class AuthTask implements Runnable {
    public final MainActivity activity;
    public final boolean register;
    public final String nickname;
    public final String phone;
    public final String password;
    public final String recoveryEmail;
    public final TextView feedbackView;
    public final TextView statusView;

    public AuthTask(MainActivity activity, boolean register, String nickname, String phone, String password, String recoveryEmail, TextView feedbackView, TextView statusView) {
        this.activity = activity;
        this.register = register;
        this.nickname = nickname;
        this.phone = phone;
        this.password = password;
        this.recoveryEmail = recoveryEmail;
        this.feedbackView = feedbackView;
        this.statusView = statusView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity activity = this.activity;
        boolean register = this.register;
        String phone = this.phone;
        String password = this.password;
        // Starts as the account-format message. Login uses it directly for a bad account, and the
        // register branch keeps it when the account regex fails.
        String validationMessage = "\u8d26\u53f7\u9700\u4e3a 1 \u81f3 25 \u4f4d\u6570\u5b57\u6216\u5b57\u6bcd";
        AuthResult result;
        if (register) {
            AccountApi api = activity.session;
            String nickname = this.nickname;
            // The result is treated as an error text, not as a nickname. A non-empty value becomes
            // the validation message, and an empty one lets the remaining checks run.
            String normalizedNickname = AccountApi.normalizeNickname(nickname);
            String recoveryEmail = this.recoveryEmail;
            if (!TextUtils.isEmpty(normalizedNickname)) {
                validationMessage = normalizedNickname;
            } else if (phone != null && phone.trim().matches("^[A-Za-z0-9]{1,25}$")) {
                // The password is not trimmed and must be 8 to 72 UTF-16 chars inclusive.
                if (password != null && password.length() >= 8 && password.length() <= 72) {
                    if (recoveryEmail != null && recoveryEmail.length() <= 254 && recoveryEmail.trim().matches("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")) {
                        // An empty message is the only signal that every registration check
                        // passed.
                        validationMessage = "";
                    } else {
                        validationMessage = "\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u5bc6\u4fdd\u90ae\u7bb1";
                    }
                } else {
                    validationMessage = "\u5bc6\u7801\u9700\u4e3a 8 \u81f3 72 \u4f4d";
                }
            }
            if (!TextUtils.isEmpty(validationMessage)) {
                result = new AuthResult(false, validationMessage);
            } else {
                try {
                    // The account is sent trimmed and lower-cased with Locale.ROOT, so "AB12" goes
                    // out as "ab12". The password is sent exactly as typed.
                    result = api.parseResponse(
                            api.buildRequest("/api/v1/auth/register",
                                    new JSONObject()
                                            .put("phone", phone.trim().toLowerCase(Locale.ROOT))
                                            .put("password", password)
                                            .put("recoveryEmail", recoveryEmail.trim())
                                            .put("nickname", nickname != null ? Normalizer.normalize(nickname.trim(), Normalizer.Form.NFKC) : "")
                                            .put("deviceId", api.deviceId)),
                            "\u6ce8\u518c\u6210\u529f");
                } catch (Exception ex) {
                    // Any exception maps to the shared network-error result, including a
                    // JSONException from put or a failure inside buildRequest or parseResponse.
                    result = AccountApi.networkError();
                }
            }
        } else {
            AccountApi api = activity.session;
            if (phone == null || !phone.trim().matches("^[A-Za-z0-9]{1,25}$")) {
                result = new AuthResult(false, validationMessage);
            } else if (password == null || password.isEmpty() || password.length() > 72) {
                result = new AuthResult(false, "\u8bf7\u8f93\u5165\u5bc6\u7801");
            } else {
                try {
                    result = api.parseResponse(
                            api.buildRequest("/api/v1/auth/login",
                                    new JSONObject()
                                            .put("phone", phone.trim().toLowerCase(Locale.ROOT))
                                            .put("password", password)
                                            .put("deviceId", api.deviceId)),
                            "\u767b\u5f55\u6210\u529f");
                } catch (Exception ex) {
                    result = AccountApi.networkError();
                }
            }
        }
        // Posted for both success and failure. The phone is passed raw, not trimmed or
        // lower-cased, and register tells the dialog task which flow produced the result.
        activity.runOnUiThread(new LoginDialogTask(activity, result, feedbackView, statusView, register, phone));
    }
}
