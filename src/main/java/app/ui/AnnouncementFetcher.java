/*
 * Fetches the app announcement with a blocking HTTP GET and parses the JSON body into an
 * AnnouncementInfo. It then posts that result, or null, to the activity's UI thread through a
 * ResultRunnable along with the manual flag. Any exception, non-200 status or invalid announcement
 * leaves the result null. The connection is disconnected in the finally block before the callback
 * is posted.
 */
package app.ui;

import android.text.TextUtils;

import com.zalvivex.memory.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class AnnouncementFetcher implements Runnable {
    public final MainActivity activity;
    /**
     * Passed unchanged to ResultRunnable and not otherwise read here.
     */
    public final boolean manual;

    public AnnouncementFetcher(MainActivity activity, boolean manual) {
        this.activity = activity;
        this.manual = manual;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        MainActivity mainActivity = this.activity;
        AnnouncementInfo announcementInfo = null;
        try {
            connection = (HttpURLConnection) new URL(ServerConfig.url("https://diary.example/api/v1/app/announcement")).openConnection();
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("Accept", "application/json");
            // Only status 200 creates an object. Any other code leaves announcementInfo null.
            if (connection.getResponseCode() == 200) {
                StringBuilder builder = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops the line breaks. JSON treats them as whitespace between
                        // tokens, so parsing is unaffected.
                        builder.append(line);
                    }
                }
                JSONObject json = new JSONObject(builder.toString());
                announcementInfo = new AnnouncementInfo();
                announcementInfo.enabled = json.optBoolean("enabled", false);
                // A disabled announcement is still posted as a non-null object with enabled false,
                // and its text fields are not filled in here.
                if (announcementInfo.enabled) {
                    announcementInfo.id = json.optString("id", "").trim();
                    announcementInfo.title = json.optString("title", "").trim();
                    announcementInfo.content = json.optString("content", "").trim();
                    announcementInfo.updatedAt = json.optString("updatedAt", "").trim();
                    // An enabled announcement without id, title or content is discarded
                    if (TextUtils.isEmpty(announcementInfo.id) || TextUtils.isEmpty(announcementInfo.title)) {
                        announcementInfo = null;
                    } else if (TextUtils.isEmpty(announcementInfo.content)) {
                        announcementInfo = null;
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Posted on every path, so the UI always gets a callback. The trailing 1 selects
        // ResultRunnable's mode.
        mainActivity.runOnUiThread(new ResultRunnable(mainActivity, announcementInfo, this.manual, 1));
    }
}
