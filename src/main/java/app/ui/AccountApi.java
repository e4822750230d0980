package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.Normalizer;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

import com.zalvivex.memory.MainActivity;

/**
 * The account session (MainActivity.session) on the community host. Tokens live in prefs
 * "account_auth" exactly as CommunityApiClient keeps them, so both screens share one login.
 */
public final class AccountApi {
    public final SharedPreferences prefs;
    public final SyncStore secrets;
    /** Sends to the community host; executeRequest reads nothing but the base URL of this form. */
    public final CommunityApiClient http = new CommunityApiClient(ServerConfig.url("https://community.example"), null, null);
    public final String deviceId;
    public volatile String token, refreshToken;
    private final Context context;

    public AccountApi(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("account_auth", 0);
        secrets = new SyncStore(prefs, 1);
        token = secrets.readSecret("remote_access_token_v1");
        refreshToken = secrets.readSecret("remote_refresh_token_v1");
        // A random install id, sent with register and login
        String id = prefs.getString("remote_device_id_v1", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("remote_device_id_v1", id).apply();
        }
        deviceId = id;
    }

    /** Sends with the given access token; on a 401 the tokens are refreshed once and the call is retried. */
    public HttpResponse request(String method, String path, JSONObject body, String accessToken) throws Exception {
        HttpResponse response = http.executeRequest(method, path, body, accessToken);
        if (response.statusCode == 401 && !TextUtils.isEmpty(accessToken) && refresh()) {
            return http.executeRequest(method, path, body, token);
        }
        return response;
    }

    /** A POST without Authorization (register, login, refresh, password recovery). */
    public HttpResponse postJson(String path, JSONObject body) throws Exception {
        return request("POST", path, body, "");
    }

    /**
     * Renews both tokens; false when there is no refresh token or the server refuses it. A refused
     * refresh ends the session: it is forgotten and MainActivity's background sync stops.
     */
    public synchronized boolean refresh() {
        // The community screen may have renewed the stored tokens meanwhile
        refreshToken = secrets.readSecret("remote_refresh_token_v1");
        if (TextUtils.isEmpty(refreshToken)) return false;
        try {
            AuthResult result = toAuthResult(postJson("/api/v1/auth/refresh", new JSONObject().put("refreshToken", refreshToken)), "");
            if (result.expired) {
                clearSession();
                if (context instanceof MainActivity) ((MainActivity) context).runOnUiThread(((MainActivity) context)::stopBackgroundTasks);
            }
            return result.success;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads a login-shaped answer: tokens plus account are stored and succeed, a temporary-password
     * login asks for a new password, and any other status fails with the server's message.
     */
    public AuthResult toAuthResult(HttpResponse response, String successMessage) {
        JSONObject body = response.body;
        if (response.statusCode < 200 || response.statusCode >= 300) {
            AuthResult result = new AuthResult(response.errorMessage("请求失败（" + response.statusCode + "）"), response.statusCode == 401);
            result.forgotPasswordRecommended = body.optBoolean("forgotPasswordRecommended", false);
            return result;
        }
        if (body.optBoolean("requirePasswordReset", false)) {
            AuthResult result = new AuthResult(true, successMessage);
            result.requirePasswordReset = true;
            result.resetChallengeToken = body.optString("passwordResetToken", "");
            return result;
        }
        String access = body.optString("accessToken", ""), renewal = body.optString("refreshToken", "");
        JSONObject account = body.optJSONObject("account");
        if (access.isEmpty() || renewal.isEmpty() || account == null) return new AuthResult(false, "服务器返回的登录信息不完整");
        if (!secrets.writeSecret("remote_access_token_v1", access) || !secrets.writeSecret("remote_refresh_token_v1", renewal)) {
            return new AuthResult(false, "登录信息保存失败，请重试");
        }
        token = access;
        refreshToken = renewal;
        prefs.edit().putString("remote_phone_v1", account.optString("phone", ""))
                .putString("remote_email_v1", account.optString("recoveryEmail", ""))
                .putString("remote_nickname_v1", account.optString("nickname", "猫狗盆用户"))
                .putLong("remote_access_expires_at_v1", System.currentTimeMillis() + Math.max(60L, body.optLong("accessTokenExpiresIn", 900L)) * 1000L)
                .apply();
        return new AuthResult(true, successMessage);
    }

    /** Asks for a password-recovery code; title carries the challenge id, id the error text. */
    public Announcement lookupAccount(String account) {
        String name = account == null ? "" : account.trim().toLowerCase(Locale.ROOT);
        if (!name.matches("^[a-z0-9]{1,25}$")) return new Announcement("账号需为 1 至 25 位数字或字母");
        try {
            HttpResponse response = postJson("/api/v1/auth/password-recovery/request-code", new JSONObject().put("phone", name));
            if (isNotConfigured(response)) return new Announcement("邮箱验证码找回服务尚未配置，请稍后再试");
            String challengeId = response.body.optString("challengeId", "");
            if (response.statusCode < 200 || response.statusCode >= 300) return new Announcement(response.errorMessage("验证码发送失败，请稍后再试"));
            return challengeId.isEmpty() ? new Announcement("服务器返回的验证信息不完整") : new Announcement(true, "", challengeId, "", "", "");
        } catch (Exception e) {
            return new Announcement("暂时无法连接服务器，请检查网络后重试");
        }
    }

    /** The e-mail code service answers 503 with code EMAIL_NOT_CONFIGURED while it is not set up. */
    public static boolean isNotConfigured(HttpResponse response) {
        return response.statusCode == 503 && "EMAIL_NOT_CONFIGURED".equals(response.body.optString("code"));
    }

    public static AuthResult networkError() {
        return new AuthResult(false, "暂时无法连接服务器，请检查网络后重试");
    }

    /** "" when the nickname is acceptable, else the message to show. */
    public static String validateNickname(String nickname) {
        String value = nickname == null ? "" : Normalizer.normalize(nickname.trim(), Normalizer.Form.NFKC);
        if (value.isEmpty()) return "请输入昵称";
        return value.codePointCount(0, value.length()) > 16 ? "昵称最多 16 个字" : "";
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(token);
    }

    // Other names the callers use for the members above
    public HttpResponse post(String path, JSONObject body) throws Exception { return postJson(path, body); }
    public HttpResponse buildRequest(String path, JSONObject body) throws Exception { return postJson(path, body); }
    public AuthResult parseResponse(HttpResponse response, String successMessage) { return toAuthResult(response, successMessage); }
    public AuthResult toResult(HttpResponse response, String successMessage) { return toAuthResult(response, successMessage); }
    public static String normalizeNickname(String nickname) { return validateNickname(nickname); }
    public void clear() { clearSession(); }
    public boolean isReady() { return isLoggedIn(); }
    public boolean isSignedIn() { return isLoggedIn(); }
    public boolean isActive() { return isLoggedIn(); }
    public String getAccountId() { return getUserId(); }
    public String currentAccountId() { return getUserId(); }

    /** The login name of the current account, "" when logged out. */
    public String getUserId() {
        return isLoggedIn() ? prefs.getString("remote_phone_v1", "") : "";
    }

    public String getToken() {
        return token;
    }

    /** Forgets the tokens and the account; local members and diary stay. */
    public void clearSession() {
        token = "";
        refreshToken = "";
        secrets.writeSecret("remote_access_token_v1", "");
        secrets.writeSecret("remote_refresh_token_v1", "");
        prefs.edit().remove("remote_phone_v1").remove("remote_email_v1").remove("remote_nickname_v1").remove("remote_access_expires_at_v1").apply();
    }
}
