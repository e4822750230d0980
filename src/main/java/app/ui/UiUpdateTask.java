/*
 * Runnable for MainActivity with two modes, set by which constructor is used. Mode 0 writes status
 * text and progress into the share views registered under a key. Mode 1 loads a Uri's thumbnail
 * and stores it in the activity's bitmap cache. The value field holds either the text String or
 * the Uri, and number holds either the progress or the maximum edge.
 */
package app.ui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.LruCache;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvivex.memory.MainActivity;

public final class UiUpdateTask implements Runnable {

    public final MainActivity activity;
    public final String key;
    public final Comparable value;
    public final int number;
    public final int mode;

    /**
     * Mode 0: key selects the views that receive text and progress.
     */
    public UiUpdateTask(MainActivity mainActivity, String key, String text, int progress) {
        this.mode = 0;
        this.activity = mainActivity;
        this.key = key;
        this.value = text;
        this.number = progress;
    }

    /**
     * Mode 1: uri and maxEdge are passed to loadThumbnail; the result is cached under cacheKey.
     */
    public UiUpdateTask(MainActivity mainActivity, Uri uri, int maxEdge, String cacheKey) {
        this.mode = 1;
        this.activity = mainActivity;
        this.value = uri;
        this.number = maxEdge;
        this.key = cacheKey;
    }

    @Override
    public final void run() {
        Comparable text;
        int progress;
        String viewKey;

        switch (this.mode) {
            case 0:
                viewKey = this.key;
                text = this.value;
                progress = this.number;
                TextView textView = (TextView) this.activity.shareStatusViews.get(viewKey);
                // The text view and the progress bar are looked up separately, so a key with only
                // one of them registered still updates that one.
                if (textView != null) {
                    textView.setText((String) text);
                }
                ProgressBar progressBar = (ProgressBar) this.activity.shareProgressBars.get(viewKey);
                if (progressBar != null) {
                    progressBar.setProgress(progress, true);
                    return;
                }
                return;
            default:
                String cacheKey = this.key;
                Uri uri = (Uri) this.value;
                // A thumbnail is stored only if it is non-null and the cache exists; this mode
                // only fills bitmapCache under cacheKey and updates no view.
                Bitmap thumbnail = this.activity.loadThumbnail(uri, this.number);
                if (thumbnail != null) {
                    LruCache lruCache = this.activity.bitmapCache;
                    if (lruCache != null) {
                        lruCache.put(cacheKey, thumbnail);
                        return;
                    }
                }
        }
    }
}
