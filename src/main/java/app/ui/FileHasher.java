package app.ui;

import android.app.Activity;
import android.content.Intent;

/** URL helpers of the pay page. */
public abstract class FileHasher {
    /** The URL without its query, which may carry order data, for logs. */
    public static String sanitizeUrl(String url) {
        return url == null ? "" : url.split("\\?", 2)[0];
    }

    /** Starts an intent: link itself; other links are left to the page client. */
    public static boolean tryHandleUrl(Activity activity, String url, SessionInfo session) {
        if (!url.startsWith("intent:")) return false;
        try {
            activity.startActivity(Intent.parseUri(url, Intent.URI_INTENT_SCHEME));
        } catch (Exception e) {
            Analytics.error(session, "biz", "intentLink", e);
        }
        return true;
    }
}
