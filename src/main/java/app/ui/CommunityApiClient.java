/*
 * Talks to a community JSON HTTP API and turns its replies into app objects. Every request goes
 * through executeRequest, which opens one connection per call against baseUrl. requestWithRefresh
 * wraps it to renew the tokens and retry once after a 401. toggleFollow and requestForResult wrap
 * that in turn and turn failures into result objects with user-facing Chinese messages. parsePost
 * converts one post object, with its comments, into a Post. The constructors give the untyped
 * fields different meanings, and only the activity constructor sets up the preferences and secret
 * store that the token methods cast them to.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvivex.community.CommunityActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommunityApiClient {
    /**
     * Set to 0, 1 or 2 depending on the constructor used; toString only special-cases 1.
     */
    public final int kind;
    /**
     * For kind 0 these hold the trimmed server URL, the account_auth preferences and a SyncStore
     * over them. For kind 1 they hold the URL, the body bytes and the headers map. Kind 2 leaves
     * all three null.
     */
    public Object baseUrl;
    public Object prefs;
    public Object extra;

    public CommunityApiClient() {
        this.kind = 2;
    }

    public CommunityApiClient(CommunityActivity activity) {
        this.kind = 0;
        SharedPreferences prefs = activity.getSharedPreferences("account_auth", Context.MODE_PRIVATE);
        this.prefs = prefs;
        this.extra = new SyncStore(prefs, 1);
        this.baseUrl = ServerConfig.url("https://community.example").endsWith("/") ? ServerConfig.url("https://community.example").substring(0, ServerConfig.url("https://community.example").length() - 1) : ServerConfig.url("https://community.example");
    }

    public CommunityApiClient(String baseUrl, Map headers, byte[] body) {
        this.kind = 1;
        this.baseUrl = baseUrl;
        this.prefs = body;
        this.extra = headers;
    }

    /**
     * Uses form encoding, so 'a b/c' becomes 'a+b%2Fc' and null becomes the empty string. If
     * encoding throws, the raw input is returned, or the empty string for null.
     */
    public static String encodeSegment(String segment) {
        String value = segment == null ? "" : segment;
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception ignored) {
            return segment == null ? "" : segment;
        }
    }

    public static String encode(String segment) {
        return encodeSegment(segment);
    }

    /**
     * Builds a Post with a default for every missing key, so a sparse or empty object still yields
     * a usable post. The avatar index is clamped to 0..19, so 25 gives 'builtin:19' and -3 gives
     * 'builtin:0'.
     */
    public static Post parsePost(JSONObject object) {
        Post post = new Post();
        post.id = object.optString("id", "");
        post.authorId = object.optString("authorId", "");
        post.authorName = object.optString("author", "猫狗盆用户");
        post.colorHex = object.optString("nicknameColor", "#3B302A");
        post.verifiedTag = object.optString("certification", "");
        post.avatarKey = "builtin:" + Math.max(0, Math.min(19, object.optInt("avatar", 0)));
        post.content = object.optString("content", "");
        post.category = object.optString("category", "");
        JSONObject location = object.optJSONObject("location");
        // Without a location object, city and location keep whatever Post initializes them to.
        if (location != null) {
            post.city = location.optString("cityName", "");
            post.location = location.optString("districtName", "");
        }
        // A missing timestamp falls back to the time of parsing.
        post.createdAt = object.optLong("createdAt", System.currentTimeMillis());
        post.mine = object.optBoolean("mine", false);
        post.liked = object.optBoolean("liked", false);
        post.favorited = object.optBoolean("saved", false);
        post.following = object.optBoolean("following", false);
        // The own like is not included in the stored count
        post.likeCount = Math.max(0, Math.max(0, object.optInt("likeCount", 0)) - (post.liked ? 1 : 0));
        JSONArray comments = object.optJSONArray("comments");
        // Non-object array entries are skipped. authorId and nicknameColor are set after
        // construction because the constructor does not take them.
        if (comments != null) {
            for (int index = 0; index < comments.length(); index++) {
                JSONObject item = comments.optJSONObject(index);
                if (item != null) {
                    Comment comment = new Comment(item.optString("id", ""), item.optString("author", "猫狗盆用户"), item.optString("text", ""), item.optString("parentId", ""), item.optString("replyToAuthor", ""), item.optLong("createdAt", System.currentTimeMillis()), item.optBoolean("mine", false));
                    comment.authorId = item.optString("authorId", "");
                    comment.nicknameColor = item.optString("nicknameColor", "#3B302A");
                    post.comments.add(comment);
                }
            }
        }
        return post;
    }

    /**
     * Sends first with the stored access token, and only a 401 triggers a refresh. Any refresh
     * failure returns the original 401 response: no refresh token, a non-2xx reply, missing
     * fields, a failed secret write or an exception. IO or JSON errors from the first attempt
     * propagate to the caller.
     */
    public HttpResponse requestWithRefresh(String method, String path, JSONObject body) throws IOException, JSONException {
        HttpResponse response = executeRequest(method, path, body, ((SyncStore) this.extra).readSecret("remote_access_token_v1"));
        if (response.statusCode != 401) {
            return response;
        }
        // Locks this client so refresh sequences from different threads run one after another
        // instead of interleaving token writes.
        synchronized (this) {
            try {
                String refreshToken = ((SyncStore) this.extra).readSecret("remote_refresh_token_v1");
                if (TextUtils.isEmpty(refreshToken)) {
                    return response;
                }
                // Sent with an empty token, so no Authorization header is attached.
                HttpResponse refreshResponse = executeRequest("POST", "/api/v1/auth/refresh", new JSONObject().put("refreshToken", refreshToken), "");
                if (refreshResponse.statusCode < 200 || refreshResponse.statusCode >= 300) {
                    return response;
                }
                String accessToken = refreshResponse.body.optString("accessToken", "");
                String newRefreshToken = refreshResponse.body.optString("refreshToken", "");
                JSONObject account = refreshResponse.body.optJSONObject("account");
                if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(newRefreshToken) || account == null) {
                    return response;
                }
                // Both tokens must be stored before the account data is updated; if the first
                // write fails, the second is not attempted.
                if (!((SyncStore) this.extra).writeSecret("remote_access_token_v1", accessToken) || !((SyncStore) this.extra).writeSecret("remote_refresh_token_v1", newRefreshToken)) {
                    return response;
                }
                // Lifetime in seconds, at least 60 and 900 by default. 900 gives an expiry of now
                // plus 900000 ms, while 10 is raised to 60.
                long expiresIn = Math.max(60L, refreshResponse.body.optLong("accessTokenExpiresIn", 900L));
                SharedPreferences.Editor editor = ((SharedPreferences) this.prefs).edit();
                editor.putString("remote_phone_v1", account.optString("phone", ""));
                editor.putString("remote_email_v1", account.optString("recoveryEmail", ""));
                editor.putString("remote_nickname_v1", account.optString("nickname", "猫狗盆用户"));
                editor.putLong("remote_access_expires_at_v1", System.currentTimeMillis() + expiresIn * 1000L);
                // apply commits asynchronously; the retry does not wait for it because it reads
                // the token from the secret store.
                editor.apply();
            } catch (Exception ignored) {
                return response;
            }
        }
        // Retry once with the refreshed access token
        return executeRequest(method, path, body, ((SyncStore) this.extra).readSecret("remote_access_token_v1"));
    }

    /**
     * Posts to the author's follow endpoint and reports the server's resulting 'following' flag. A
     * non-2xx reply uses the response's error text with a fallback, and an exception gives a
     * network-failure message.
     */
    public ActionResult toggleFollow(String authorId) {
        try {
            HttpResponse response = requestWithRefresh("POST", "/api/v1/community/users/" + encodeSegment(authorId) + "/follow", new JSONObject());
            if (response.statusCode < 200 || response.statusCode >= 300) {
                return new ActionResult(false, response.errorMessage("关注操作失败，请稍后重试"), false, 0);
            }
            return new ActionResult(true, "", response.body.optBoolean("following", false), 0);
        } catch (Exception ignored) {
            return new ActionResult(false, "网络连接失败，请稍后重试", false, 0);
        }
    }

    /** Marks the messages of one type ("comment", "like", "follow") read. */
    public void load(String type) {
        markNotificationRead(type);
    }

    public void markNotificationRead(String notificationId) {
        // The ApiResult is discarded, so a failed sync is not reported to the caller.
        requestForResult("POST", "/api/v1/community/notifications/" + encodeSegment(notificationId) + "/read", new JSONObject(), "消息状态同步失败");
    }

    /**
     * Uses 10 s connect and 15 s read timeouts. A null body sends no payload, and a non-empty
     * token adds a Bearer header.
     */
    public HttpResponse executeRequest(String method, String path, JSONObject body, String accessToken) throws IOException, JSONException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL((String) this.baseUrl + path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            if (!TextUtils.isEmpty(accessToken)) {
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Fixed-length mode sends the exact byte count as Content-Length instead of
                // buffering the whole body first.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            // 2xx and 3xx codes read the normal stream and other codes the error stream, which can
            // be null when the server sent no body.
            InputStream stream = code >= 200 && code < 400 ? connection.getInputStream() : connection.getErrorStream();
            StringBuilder result = new StringBuilder();
            if (stream != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined without separators, which does not change the meaning
                        // of JSON.
                        result.append(line);
                    }
                }
            }
            // An empty body becomes an empty JSONObject, so callers can use optX without null
            // checks. A body that is not a JSON object throws JSONException.
            return new HttpResponse(code, result.length() == 0 ? new JSONObject() : new JSONObject(result.toString()), 0);
        } finally {
            // Disconnects even when writing, reading or parsing throws.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Maps a 2xx reply to success and anything else to failure, with the server's message or the
     * fallback. Exceptions, including those from the refresh path, become a generic connection
     * message.
     */
    public ApiResult requestForResult(String method, String path, JSONObject body, String fallback) {
        try {
            HttpResponse response = requestWithRefresh(method, path, body);
            return response.statusCode >= 200 && response.statusCode < 300 ? new ApiResult(true, "") : new ApiResult(false, response.errorMessage(fallback));
        } catch (Exception ignored) {
            return new ApiResult(false, "暂时无法连接服务器，请稍后重试");
        }
    }

    @Override
    public String toString() {
        // Only kind 1 has a custom form showing URL and headers; kinds 0 and 2 use
        // Object.toString.
        switch (this.kind) {
            case 1:
                return String.format("<UrlConnectionConfigure url=%s headers=%s>", (String) this.baseUrl, (Map) this.extra);
            default:
                return super.toString();
        }
    }
}
