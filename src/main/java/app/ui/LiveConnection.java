/*
 * Long-polls the live sync endpoint in a loop, saving each 200 response body as a zip in the cache
 * and handing it, with its header values, to SyncImportHandler on the UI thread. The loop stops
 * when active turns false or the session logs out. It waits five seconds after errors or
 * unexpected status codes.
 */
package app.ui;

import com.zalvivex.memory.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.UUID;

/**
 * The receiving side of sync: long-polls GET /api/v1/sync/live on its own thread while active. A
 * 200 carries one zip part with its X-Share-Id / X-Sync-* headers, which goes to SyncImportHandler.
 */
public final class LiveConnection implements Runnable {
    public final MainActivity activity;
    /**
     * Checked once per poll, so clearing it ends the loop only after the current request returns.
     */
    public volatile boolean active = true;
    public volatile HttpURLConnection connection;

    public LiveConnection(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        File dir = new File(activity.getCacheDir(), "member-sync-incoming");
        while (active && activity.session.isLoggedIn()) {
            HttpURLConnection live = null;
            try {
                live = connection = activity.apiClient.openConnection("/api/v1/sync/live", "GET", activity.session.getToken());
                int code = live.getResponseCode();
                // If the directory cannot be made, a 200 falls through to the else branch and
                // waits five seconds.
                if (code == 200 && (dir.isDirectory() || dir.mkdirs())) {
                    ImportRequest request = new ImportRequest();
                    request.packageFile = new File(dir, UUID.randomUUID() + ".zip");
                    try (InputStream input = live.getInputStream()) {
                        Files.copy(input, request.packageFile.toPath());
                    }
                    request.shareId = header(live, "X-Share-Id", "");
                    request.transferId = header(live, "X-Sync-Transfer-Id", "");
                    // A malformed number header throws into the catch below, which drops this part
                    // and waits.
                    request.partIndex = Integer.parseInt(header(live, "X-Sync-Part-Index", "0"));
                    request.partCount = Integer.parseInt(header(live, "X-Sync-Part-Count", "1"));
                    // X-Sync-Total-Bytes fills partBytes, while the grand total fills totalBytes.
                    request.partBytes = Long.parseLong(header(live, "X-Sync-Total-Bytes", "0"));
                    request.totalBytes = Long.parseLong(header(live, "X-Sync-Grand-Total-Bytes", "0"));
                    request.completedBytes = Long.parseLong(header(live, "X-Sync-Completed-Bytes", "0"));
                    activity.runOnUiThread(() -> new SyncImportHandler(activity).handleTransfer(request));
                } else if (code != 204) {
                    // Refused or failing relay: wait before the next poll
                    Thread.sleep(5000);
                }
            } catch (Exception e) {
                try {
                    // Only an interrupt during this wait ends the thread; other failures retry
                    // after it.
                    Thread.sleep(5000);
                } catch (InterruptedException interrupted) {
                    return;
                }
            } finally {
                if (live != null) live.disconnect();
            }
        }
    }

    private static String header(HttpURLConnection connection, String name, String fallback) {
        String value = connection.getHeaderField(name);
        // Missing and empty headers both fall back, so a response without X-Sync-Part-Count gives
        // 1.
        return value == null || value.isEmpty() ? fallback : value;
    }
}
