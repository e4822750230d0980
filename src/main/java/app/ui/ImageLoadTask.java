/*
 * Runs one of three background jobs, picked by kind, which is set by the constructor that built
 * the task: continuing a batched list load on MainActivity, decoding a local image from a Uri, or
 * fetching a remote image through MediaCache's disk cache. The five slots other than kind are
 * untyped, and their meaning depends on kind, so run() casts each back to the type its constructor
 * took. Decoded bitmaps are cached before the result goes back, via runOnUiThread for kind 1 and
 * the loader's Handler for kind 2.
 */
package app.ui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.LruCache;
import android.widget.ImageView;

import com.zalvivex.memory.MainActivity;

import java.io.File;
import java.util.ArrayList;

/** 后台图片任务：kind 0 继续处理列表，1 解码本地图片，其余加载远程图片。 */
public final class ImageLoadTask implements Runnable {
    /**
     * Set only to 0, 1 or 2 by the constructors; every value other than 0 or 1 takes the remote
     * branch.
     */
    public final int kind;
    public final Object target;
    public final Object source;
    public final int size;
    public final String key;
    public final Object extra;

    public ImageLoadTask(MainActivity target, String key, ArrayList source, ArrayList extra, int size) {
        this.kind = 0;
        this.target = target;
        this.key = key;
        this.source = source;
        this.extra = extra;
        this.size = size;
    }

    public ImageLoadTask(MainActivity target, Uri source, int size, String key, ImageView extra) {
        this.kind = 1;
        this.target = target;
        this.source = source;
        this.size = size;
        this.key = key;
        this.extra = extra;
    }

    public ImageLoadTask(MediaCache target, String key, int size, ImageView source, Runnable extra) {
        this.kind = 2;
        this.target = target;
        this.key = key;
        this.size = size;
        this.source = source;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((MainActivity) target).loadNextBatch(key, (ArrayList) source, (ArrayList) extra, size + 1);
                return;
            case 1: {
                MainActivity activity = (MainActivity) target;
                Uri uri = (Uri) source;
                Bitmap bitmap = activity.decodeBitmap(uri, size);
                // When decodeBitmap returns null, nothing is cached and no UI update is posted.
                if (bitmap != null) {
                    LruCache cache = activity.bitmapCache;
                    // With no bitmapCache the bitmap is still delivered, just not cached.
                    if (cache != null) {
                        cache.put(key, bitmap);
                    }
                    activity.runOnUiThread(new TaskRunnable2((ImageView) extra, uri, bitmap, 4));
                }
                return;
            }
            default: {
                MediaCache loader = (MediaCache) target;
                Bitmap bitmap = null;
                try {
                    File file = new File((File) loader.cacheDir, MediaCache.sha256Hex(key) + ".img");
                    // A missing or empty file counts as not cached and is fetched again.
                    // One download per file at a time: loads of one url share its ".tmp" file.
                    synchronized (file.getPath().intern()) {
                        if (!file.isFile() || file.length() <= 0L) {
                            MediaCache.downloadToFile(key, file);
                        }
                    }
                    // The sampling target is at least 320: a size of 100 decodes for 320, while
                    // 800 stays 800.
                    bitmap = MediaCache.decodeSampledBitmap(file, Math.max(320, size));
                    if (bitmap != null) {
                        ((BitmapCache) loader.bitmapCache).put(key, bitmap);
                    }
                } catch (Exception ignored) {
                    // 加载失败时以空图片回调
                }
                ((Handler) loader.editor).post(new TaskRunner(bitmap, key, (ImageView) source, (Runnable) extra, 10));
            }
        }
    }
}
