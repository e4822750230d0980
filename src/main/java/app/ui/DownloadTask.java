/*
 * Runs one of two network jobs, fixed by the constructor that set mode, and posts the outcome to
 * the UI thread through runOnUiThread. Mode 0 streams an update package to a temporary .part file
 * under the cache directory. It checks the package's size and has the activity verify it, then
 * renames it to the final file and posts UpdateReadyTask, or posts SyncTask with an error message.
 * Mode 1 sends a bearer-token GET for the sharing entitlement and turns the JSON reply into a
 * ShareStatus, or leaves it null on any failure. It then posts TrialStatusUpdater either way. All
 * fields are final, and the types held in progress, payload and extra depend on the mode.
 */
package app.ui;

import android.app.Dialog;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvivex.memory.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class DownloadTask implements Runnable {

    /**
     * 0 when built by the update-download constructor and 1 when built by the entitlement
     * constructor; run() treats every value other than 0 as the entitlement query.
     */
    public final int mode;

    public final MainActivity activity;

    /**
     * Holds the ResultHolder in mode 0 and the token String in mode 1; the casts in run() rely on the
     * constructor that set the mode.
     */
    public final Object payload;

    /**
     * A ProgressBar in mode 0, which run() casts for percentage updates; in mode 1 it is handed
     * unchanged to TrialStatusUpdater.
     */
    public final Object progress;

    public final TextView statusText;

    public final TextView messageText;

    public final LinearLayout container;

    public final Dialog dialog;

    /**
     * A LinearLayout in mode 0, passed to SyncTask only on failure; a String in mode 1, cast and
     * passed to TrialStatusUpdater.
     */
    public final Object extra;

    /**
     * Update-download constructor: fixes mode 0 and stores the ResultHolder as payload and the
     * second layout as extra.
     */
    public DownloadTask(Dialog dialog, LinearLayout container, LinearLayout extra, ProgressBar progress, TextView statusText, TextView messageText, MainActivity activity, ResultHolder info) {
        this.mode = 0;
        this.activity = activity;
        this.payload = info;
        this.progress = progress;
        this.statusText = statusText;
        this.messageText = messageText;
        this.container = container;
        this.dialog = dialog;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Downloads the update package into the cache directory and verifies it
                ResultHolder info = (ResultHolder) this.payload;
                LinearLayout layout = (LinearLayout) this.extra;
                ProgressBar progressBar = (ProgressBar) this.progress;
                MainActivity mainActivity = this.activity;
                HttpURLConnection connection = null;
                File partFile = null;
                try {
                    // info.cursor is used as the download address; the request is only sent when
                    // getResponseCode() runs below.
                    connection = (HttpURLConnection) new URL(info.cursor).openConnection();
                    connection.setConnectTimeout(12000);
                    connection.setReadTimeout(30000);
                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
                    int responseCode = connection.getResponseCode();
                    if (responseCode != 200) {
                        throw new Exception("服务器返回 " + responseCode);
                    }
                    // getContentLengthLong() returns -1 when the server sends no length, so the
                    // check below passes and only the streaming cap applies.
                    long contentLength = connection.getContentLengthLong();
                    // Packages larger than 100 MB are rejected
                    if (contentLength > 104857600L) {
                        throw new Exception("更新包大小异常");
                    }
                    File cacheDir = new File(mainActivity.getCacheDir(), "app-updates");
                    if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                        throw new Exception("无法创建更新缓存");
                    }
                    // Bytes go to the .part name first, so the final file name only ever holds a
                    // package that passed verification.
                    partFile = new File(cacheDir, "catdogpan-update.apk.part");
                    File apkFile = new File(cacheDir, "catdogpan-update.apk");
                    byte[] buffer = new byte[65536];
                    long total = 0L;
                    try (InputStream input = connection.getInputStream();
                         OutputStream output = new FileOutputStream(partFile, false)) {
                        int lastPercent = -1;
                        while (true) {
                            int read = input.read(buffer);
                            if (read < 0) {
                                break;
                            }
                            if (read == 0) {
                                continue;
                            }
                            total += read;
                            // The cap is checked while streaming as well, because the declared
                            // length can be missing or smaller than what actually arrives.
                            if (total > 104857600L) {
                                throw new Exception("更新包大小异常");
                            }
                            output.write(buffer, 0, read);
                            if (contentLength > 0L) {
                                // Example: 30 MB read of a declared 60 MB gives 50; Math.min keeps
                                // the value at 100 if more bytes arrive than declared, and
                                // total*100 stays well inside long range under the 100 MB cap.
                                int percent = (int) Math.min(100L, total * 100L / contentLength);
                                // A UI update is posted only when the whole percentage changes,
                                // which keeps the posts to about 101 however small the reads are.
                                if (percent != lastPercent) {
                                    mainActivity.runOnUiThread(new SyncRunnable(progressBar, percent, this.statusText));
                                    lastPercent = percent;
                                }
                            } else if (lastPercent < 0) {
                                // Length unknown: update the progress views only once
                                mainActivity.runOnUiThread(new MultiTaskRunnable(progressBar, this.statusText, 7));
                                lastPercent = 0;
                            }
                        }
                    }
                    // Fewer than 1024 bytes counts as a truncated download, even if the stream
                    // ended normally.
                    if (total < 1024L) {
                        throw new Exception("更新包内容不完整");
                    }
                    // Verification runs on the .part file, before anything under the final name is
                    // touched.
                    if (!mainActivity.verifyUpdatePackage(partFile, info)) {
                        throw new Exception("更新包安全校验未通过");
                    }
                    // Any older package is deleted first, so the rename does not depend on
                    // overwriting an existing file.
                    if (apkFile.exists() && !apkFile.delete()) {
                        throw new Exception("无法替换旧更新包");
                    }
                    if (!partFile.renameTo(apkFile)) {
                        throw new Exception("无法保存更新包");
                    }
                    // The file is stored on the activity before the UI task is posted, so that
                    // task runs after the assignment.
                    mainActivity.updateApkFile = apkFile;
                    mainActivity.runOnUiThread(new UpdateReadyTask(mainActivity, progressBar, this.statusText, this.messageText, info, this.container, this.dialog, 0));
                } catch (Exception e) {
                    // Any failure, including a verification failure, removes the partial file; a
                    // previously saved package is only gone if its delete succeeded before a later
                    // step failed.
                    if (partFile != null && partFile.exists()) {
                        partFile.delete();
                    }
                    // The messages thrown above are shown as they are; an exception with a null or
                    // empty message gets the generic retry text.
                    String message = TextUtils.isEmpty(e.getMessage()) ? "下载失败，请稍后重试" : e.getMessage();
                    mainActivity.runOnUiThread(new SyncTask(mainActivity, layout, this.container, this.dialog, info, message));
                } finally {
                    // The connection is released on both the success and failure paths.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return;
            }
            default: {
                // Queries the sharing entitlement of the signed-in user
                String token = (String) this.payload;
                MainActivity mainActivity = this.activity;
                HttpURLConnection connection = null;
                ShareStatus entitlement = null;
                try {
                    connection = (HttpURLConnection) new URL(ServerConfig.url("https://api.app-server.example/api/v1/sharing/entitlement")).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setUseCaches(false);
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("Authorization", "Bearer " + token);
                    // Any status other than 200 leaves entitlement null, the same outcome as an
                    // exception.
                    if (connection.getResponseCode() == 200) {
                        StringBuilder builder = new StringBuilder();
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                // readLine() drops the line breaks, which does not change the
                                // parsed JSON.
                                builder.append(line);
                            }
                        }
                        JSONObject object = new JSONObject(builder.toString());
                        ShareStatus result = new ShareStatus();
                        result.expiryText = "";
                        result.hasAccess = object.optBoolean("available", false);
                        result.unlockedForever = object.optBoolean("permanentlyUnlocked", false);
                        result.expiryText = object.optString("trialExpiresAt", "");
                        // org.json's optString returns the text "null" for a JSON null, so an
                        // explicit null is turned back into an empty string here.
                        if (object.isNull("trialExpiresAt")) {
                            result.expiryText = "";
                        }
                        // The server's Date header becomes the reference time, and the device
                        // clock is used only when that header is missing or unparsable.
                        result.referenceTime = connection.getHeaderFieldDate("Date", System.currentTimeMillis());
                        entitlement = result;
                    }
                } catch (Exception ignored) {
                    // Any failure is reported as a missing entitlement
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // Posted on every path, so the UI is always updated; a null entitlement tells
                // TrialStatusUpdater that the query failed.
                mainActivity.runOnUiThread(new TrialStatusUpdater(mainActivity, this.dialog, this.container, this.progress, token, entitlement, this.statusText, this.messageText, (String) this.extra));
                return;
            }
        }
    }

    /**
     * Entitlement-query constructor: fixes mode 1 and stores the token as payload and the String
     * as extra.
     */
    public DownloadTask(MainActivity activity, String token, Dialog dialog, LinearLayout container, Object progress, TextView statusText, TextView messageText, String extra) {
        this.mode = 1;
        this.activity = activity;
        this.payload = token;
        this.dialog = dialog;
        this.container = container;
        this.progress = progress;
        this.statusText = statusText;
        this.messageText = messageText;
        this.extra = extra;
    }
}
