/*
 * WebView download hook that hands the download URL to any app answering ACTION_VIEW instead of
 * downloading inside the WebView.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

public final class ExternalDownloadListener implements DownloadListener {
    public final Activity activity;

    public ExternalDownloadListener(Activity activity) {
        this.activity = activity;
    }

    @Override // android.webkit.DownloadListener
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            // The new-task flag is set on the intent. Any Throwable is swallowed, for example an
            // ActivityNotFoundException when no app handles the URL, so the click then does
            // nothing.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.activity.startActivity(intent);
        } catch (Throwable unused) {
        }
    }
}
