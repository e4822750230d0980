package app.ui;

import android.text.TextUtils;

import com.zalvivex.memory.MainActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Client of the sharing relay ("中转服务器", MainActivity.apiClient): shares, sync pushes, acks and the live connection. */
public final class ApiClient {
    public final MainActivity activity;
    public final String baseUrl = ServerConfig.url("https://api.app-server.example");
    public final ExecutorService executor = Executors.newCachedThreadPool();
    /** Share list loads, one at a time, so their results apply in the order they were asked for. */
    public final ExecutorService listExecutor = Executors.newSingleThreadExecutor();

    public ApiClient(MainActivity activity) {
        this.activity = activity;
    }

    /** Sharing needs a logged-in account. */
    public boolean isAvailable() {
        return activity.session != null && activity.session.isLoggedIn();
    }

    public static SyncResult unavailableResult() {
        return new SyncResult(false, "请先登录后再使用共享功能", "");
    }

    /** Read timeout 60 s, longer than the relay's long polls. */
    public HttpURLConnection openConnection(String path, String method, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("Accept", "application/json");
        if (!TextUtils.isEmpty(token)) connection.setRequestProperty("Authorization", "Bearer " + token);
        return connection;
    }

    public HttpURLConnection open(String path, String method, String token) throws Exception {
        return openConnection(path, method, token);
    }

    /** The JSON body of any status, {} when there is none or it is not JSON. */
    public static JSONObject parseResponse(HttpURLConnection connection, int code) {
        try (InputStream input = code >= 200 && code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            String text = input == null ? "" : new String(input.readAllBytes(), StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    // Other names the callers use for parseResponse
    public static JSONObject readJson(HttpURLConnection connection, int code) { return parseResponse(connection, code); }
    public static JSONObject readBody(HttpURLConnection connection, int code) { return parseResponse(connection, code); }
    public static JSONObject handleResponse(HttpURLConnection connection, int code) { return parseResponse(connection, code); }

    /** Adds the entries of a GET /api/v1/shares array; invitations are the incoming ones. */
    public static void addEntries(ArrayList list, JSONArray entries, boolean invitation) {
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null) list.add(ShareInvite.fromJson(entry, invitation));
        }
    }

    /** Waits for the receiver's acknowledgement of one pushed part. */
    public boolean confirmPart(String token, String shareId, String transferId, int partIndex) {
        HttpURLConnection connection = null;
        try {
            connection = openConnection("/api/v1/sync/ack?shareId=" + URLEncoder.encode(shareId, "UTF-8") + "&transferId="
                    + URLEncoder.encode(transferId, "UTF-8") + "&partIndex=" + partIndex, "GET", token);
            int code = connection.getResponseCode();
            return code == 200 && parseResponse(connection, code).optBoolean("acknowledged", false);
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** Acknowledges an imported part in the background (POST /api/v1/sync/ack, with retries). */
    public void acknowledgeTransfer(String token, String shareId, String transferId, int partIndex, ResultListener listener) {
        executor.execute(new BackgroundTask2(this, token, shareId, transferId, partIndex, listener));
    }

    public void reportSyncResult(String token, String shareId, String transferId, int partIndex, ResultListener listener) {
        acknowledgeTransfer(token, shareId, transferId, partIndex, listener);
    }

    /** Invites account to share member; the listener gets the new share id in info. */
    public void invite(String token, String account, PetSnapshot member, ResultListener listener) {
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                byte[] body = new JSONObject().put("targetAccount", account).put("memberId", member.id)
                        .put("memberName", member.name).toString().getBytes(StandardCharsets.UTF_8);
                connection = openConnection("/api/v1/shares", "POST", token);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
                int code = connection.getResponseCode();
                JSONObject reply = parseResponse(connection, code);
                listener.onResult(code >= 200 && code < 300 ? new SyncResult(true, "共享邀请已发送", reply.optString("id", ""))
                        : new SyncResult(false, reply.optString("message", "发送共享邀请失败（" + code + "）"), ""));
            } catch (Exception e) {
                listener.onResult(new SyncResult(false, "连接中转服务器失败，请稍后重试", ""));
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }
}
