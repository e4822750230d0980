/*
 * Runnable whose kind, set at construction, picks one of four jobs. It can apply a post-deletion
 * response on the community screen, restore the update dialog after a download ends, restyle a
 * start/end date range picker, or upload a sync payload. The first three change views, so they
 * must run on the UI thread. The upload does blocking network I/O and reports through a
 * ProgressListener and a ResultListener. As with the click listeners, the six Object fields mean
 * different things for each kind and are cast back inside run.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvivex.community.CommunityActivity;
import com.zalvivex.memory.MainActivity;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public final class SyncTask implements Runnable {
    /**
     * 0 = delete result, 1 = download finished, 2 = date range styling; any other value takes the
     * upload branch.
     */
    public final int kind;
    public final Object activity;
    public final Object container;
    public final Object target;
    public final Object dialog;
    public final Object data;
    public final Object extra;

    /**
     * Kind-1 constructor for ending the update download: message is the toast text, and
     * holder.success decides whether the dialog can be cancelled afterwards.
     */
    public SyncTask(MainActivity activity, LinearLayout statusLayout, LinearLayout progressLayout, Dialog dialog, ResultHolder holder, String message) {
        kind = 1;
        this.activity = activity;
        this.container = statusLayout;
        this.target = progressLayout;
        this.dialog = dialog;
        this.data = holder;
        this.extra = message;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                CommunityActivity a = (CommunityActivity) activity;
                ApiResult response = (ApiResult) target;
                // On failure the delete button is re-enabled and relabelled so the user can try
                // again, and the server's message is shown.
                if (!response.success) {
                    TextView button = (TextView) data;
                    button.setEnabled(true);
                    button.setText("确认删除");
                    Toast.makeText(
                            a,
                            (String) response.message,
                            Toast.LENGTH_SHORT
                    ).show();
                    return;
                }
                SyncStore store = a.postRepository;
                String postId = ((Post) extra).id;
                ArrayList list = store.loadAll();
                // Iterates backwards so that removing an entry does not shift entries still to be
                // checked; every post with the matching id is dropped.
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (((Post) list.get(i)).id.equals(postId)) {
                        list.remove(i);
                    }
                }
                store.saveAll(list);

                ((Dialog) dialog).dismiss();
                // The post's panel is removed only when its parent is a ViewGroup, so a panel with
                // no parent is left alone.
                View panel = (LinearLayout) container;
                ViewParent parent = panel.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(panel);
                }
                Toast.makeText(
                        a,
                        "动态已同步删除",
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }
            case 1: {
                MainActivity a = (MainActivity) activity;
                // Clears the flag set when the download started, so the update button works again.
                a.isLoading = false;
                ((LinearLayout) container).setVisibility(View.GONE);
                ((LinearLayout) target).setVisibility(View.VISIBLE);
                ((Dialog) dialog).setCancelable(!((ResultHolder) data).success);
                Toast.makeText(
                        a,
                        (String) extra,
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
            case 2: {
                // 日期范围选择：高亮当前待选的开始/结束按钮
                MainActivity a = (MainActivity) activity;
                // Slot 0 of the state array is 0 while the start date is awaited; any other value
                // means the end date comes next.
                boolean pickingStart = ((int[]) target)[0] == 0;
                int cream = MainActivity.colorCream;
                int accent = MainActivity.colorAccent;
                int border = MainActivity.colorTextDark;
                // The button currently being picked gets plain cream with border width 2; the
                // other gets a 0.35 blend of cream and accent with border width 1.
                int startFill = pickingStart ? cream : MainActivity.blendColors(cream, accent, 0.35F);
                int startWidth = pickingStart ? 2 : 1;
                GradientDrawable startBackground = a.roundedBackground(startFill, border, startWidth, 15.0F);
                TextView startView = (TextView) data;
                startView.setBackground(startBackground);
                GradientDrawable endBackground = a.roundedBackground(
                        pickingStart ? MainActivity.blendColors(cream, accent, 0.35F) : cream, border,
                        pickingStart ? 1 : 2, 15.0F);
                TextView endView = (TextView) extra;
                endView.setBackground(endBackground);
                String[] range = (String[]) dialog;
                // An empty date slot shows the placeholder instead of a formatted date.
                startView.setText("开始\n"
                        + (TextUtils.isEmpty(range[0]) ? "请选择" : MainActivity.formatDate(range[0])));
                endView.setText("结束\n"
                        + (!TextUtils.isEmpty(range[1]) ? MainActivity.formatDate(range[1]) : "请选择"));
                String hint = pickingStart ? "请选择范围的开始日期"
                        : "开始日期已选，请在这张日历上选择结束日期";
                ((TextView) container).setText(hint);
                return;
            }
            default: {
                // In the upload branch, activity holds the ApiClient, container the result
                // callback, data the progress listener, extra the auth token and dialog the share
                // id.
                SyncPayload payload = (SyncPayload) target;
                String token = (String) extra;
                String shareId = (String) dialog;
                ResultListener callback = (ResultListener) container;
                ApiClient client = (ApiClient) activity;
                ProgressListener listener = (ProgressListener) data;
                HttpURLConnection connection = null;
                try {
                    JSONObject manifest = payload.manifest;
                    ArrayList<DownloadTarget> media = payload.media;
                    byte[] manifestBytes = manifest.toString().getBytes(StandardCharsets.UTF_8);
                    // The total is the manifest length plus each media file's length; File.length
                    // gives 0 for a missing file, and the max keeps every term non-negative.
                    long totalBytes = manifestBytes.length;
                    for (DownloadTarget item : media) {
                        totalBytes += Math.max(0L, item.file.length());
                    }
                    // Progress 0 is reported before the connection opens, so the listener hears
                    // from the task even if connecting fails.
                    listener.onProgress(0, 0L, totalBytes);
                    connection = client.openConnection("/api/v1/sync/push", "POST", token);
                    connection.setRequestProperty("Content-Type", "application/x-catdogpan-sync+zip");
                    connection.setRequestProperty("X-Share-Id", shareId);
                    connection.setRequestProperty("X-Sync-Scope", payload.scope);
                    connection.setRequestProperty("X-Sync-Total-Bytes", Long.toString(totalBytes));
                    connection.setRequestProperty("X-Sync-Transfer-Id", payload.transferId);
                    connection.setRequestProperty("X-Sync-Part-Index", Integer.toString(payload.partIndex));
                    connection.setRequestProperty("X-Sync-Part-Count", Integer.toString(payload.partCount));
                    connection.setRequestProperty("X-Sync-Grand-Total-Bytes", Long.toString(payload.grandTotalBytes));
                    connection.setRequestProperty("X-Sync-Completed-Bytes", Long.toString(payload.completedBytes));
                    connection.setDoOutput(true);
                    // Chunked streaming in 256 KiB chunks sends the body as it is written instead
                    // of buffering the whole zip first.
                    connection.setChunkedStreamingMode(262144);
                    // 以不压缩的 zip 流式上传：manifest.json 加 media/序号
                    try (ZipOutputStream zip = new ZipOutputStream(connection.getOutputStream())) {
                        zip.setLevel(Deflater.NO_COMPRESSION);
                        zip.putNextEntry(new ZipEntry("manifest.json"));
                        zip.write(manifestBytes);
                        // The manifest bytes count as already written, so media progress continues
                        // from them.
                        long written = manifestBytes.length;
                        zip.closeEntry();
                        byte[] buffer = new byte[32768];
                        int lastPercent = -1;
                        for (int i = 0; i < media.size(); i++) {
                            // Media entries are named only by list position: media/0, media/1 and
                            // so on.
                            zip.putNextEntry(new ZipEntry("media/" + i));
                            try (InputStream input = new FileInputStream(media.get(i).file)) {
                                int read;
                                while ((read = input.read(buffer)) >= 0) {
                                    // A zero-length read is skipped; only a negative return ends
                                    // the file.
                                    if (read == 0) {
                                        continue;
                                    }
                                    zip.write(buffer, 0, read);
                                    written += read;
                                    // Streaming progress is capped at 95, leaving 100 for after
                                    // confirmation; for example, 500 of 1000 bytes gives
                                    // 500*95/1000 = 47.
                                    int percent = totalBytes <= 0L ? 95 : (int) Math.min(95L, written * 95L / totalBytes);
                                    // Reports only when the percentage changes, so a large file
                                    // produces one callback per percent step rather than one per
                                    // buffer.
                                    if (percent != lastPercent) {
                                        listener.onProgress(percent, written, totalBytes);
                                        lastPercent = percent;
                                    }
                                }
                            }
                            zip.closeEntry();
                        }
                    }
                    int responseCode = connection.getResponseCode();
                    // The body is read even for error codes so that its message can be shown.
                    JSONObject body = ApiClient.readJson(connection, responseCode);
                    boolean ok = responseCode >= 200 && responseCode < 300;
                    // 分片传输需等接收端确认后才算完成
                    boolean confirmed = ok && (TextUtils.isEmpty(payload.transferId)
                            || client.confirmPart(token, shareId, payload.transferId, payload.partIndex));
                    // The final 100 is sent only once the part is confirmed, so an unconfirmed
                    // part stays at its last streamed value.
                    if (confirmed) {
                        listener.onProgress(100, totalBytes, totalBytes);
                    }
                    // There are three outcomes: a confirmed part succeeds; a 2xx without
                    // confirmation asks for a retry; any other code uses the server's message, or
                    // else a text containing the status code, such as 500.
                    SyncResult result = confirmed
                            ? new SyncResult(true, "同步完成", "")
                            : new SyncResult(false,
                                    ok ? "接收端尚未确认，将自动重试"
                                            : body.optString("message", "同步失败（" + responseCode + "）"),
                                    "");
                    callback.onResult(result);
                } catch (Exception e) {
                    // An exception, including a file or network failure mid-stream, becomes a
                    // failed result instead of escaping to the executor.
                    callback.onResult(new SyncResult(false, "同步连接中断，稍后自动重试", ""));
                } finally {
                    // The connection is released however the try block ends.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return;
            }
        }
    }

    /**
     * Generic constructor for any kind; its argument order differs from the field order: activity,
     * target, data, extra, dialog, container, kind.
     */
    public SyncTask(Object activity, Object target, Object data, Object extra, Object dialog, Object container, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = target;
        this.data = data;
        this.extra = extra;
        this.dialog = dialog;
        this.container = container;
    }
}
