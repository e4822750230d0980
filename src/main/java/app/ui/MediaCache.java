/*
 * Serves two roles, chosen by the constructor, with the same four Object fields holding different
 * types. The Context constructor keeps the context, a preference file name and its
 * SharedPreferences; readPref, removePref and commitAndReload work on that store, queuing removals
 * in a lazily made editor that commitAndReload writes before reopening the file. The Activity
 * constructor sets up a three-thread pool, a main-thread Handler, a cache directory and a
 * BitmapCache that loadImage uses, and the static helpers download and decode image files. An
 * instance must be used only through its own role's methods, since the casts throw
 * ClassCastException otherwise.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MediaCache {
    public final Object cacheDir;
    public final Object bitmapCache;
    public Object prefs = null;
    public Object editor = null;

    public MediaCache(Context context, String fileName) {
        this.bitmapCache = context;
        this.cacheDir = fileName;
        // A null context leaves prefs null, so readPref returns empty and removePref does nothing.
        prefs = context != null ? context.getSharedPreferences(fileName, Context.MODE_PRIVATE) : null;
    }

    public MediaCache(Activity activity) {
        prefs = Executors.newFixedThreadPool(3);
        editor = new Handler(Looper.getMainLooper());
        cacheDir = new File(activity.getCacheDir(), "shop_media_v1");
        if (!((File) cacheDir).exists()) {
            ((File) cacheDir).mkdirs();
        }
        // Cache size in KB: a tenth of the heap, kept between 6 MB and 24 MB.
        int maxSize = (int) Math.min(24576L, Math.max(6144L, Runtime.getRuntime().maxMemory() / 1024L / 10L));
        // For example, a 128 MB heap gives 131072 / 10 = 13107 KB, and a 512 MB heap is capped at
        // 24576.
        bitmapCache = new BitmapCache(maxSize, 1);
    }

    public String readPref(String key) {
        SharedPreferences prefs = (SharedPreferences) this.prefs;
        if (prefs != null) {
            // Missing keys and empty stored values both come back as an empty string, so callers
            // cannot tell them apart.
            String value = prefs.getString(key, "");
            if (!StringUtil.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    public void commitAndReload() {
        System.currentTimeMillis();
        SharedPreferences.Editor editor = (SharedPreferences.Editor) this.editor;
        if (editor != null) {
            // commit writes synchronously. The editor is kept afterwards, so later removals go
            // through the same editor.
            editor.commit();
        }
        if ((SharedPreferences) prefs != null) {
            Context context = (Context) this.bitmapCache;
            if (context != null) {
                // The store is reopened by its saved file name only when one was loaded before.
                prefs = context.getSharedPreferences((String) cacheDir, Context.MODE_PRIVATE);
            }
        }
    }

    public void removePref(String key) {
        // Empty keys and the key t are never removed.
        if (StringUtil.isEmpty(key) || key.equals("t")) {
            return;
        }
        if (editor == null) {
            SharedPreferences prefs = (SharedPreferences) this.prefs;
            if (prefs != null) {
                // The editor is created on the first removal and reused after that. Nothing is
                // written until commitAndReload.
                editor = prefs.edit();
            }
        }
        SharedPreferences.Editor editor = (SharedPreferences.Editor) this.editor;
        if (editor != null) {
            editor.remove(key);
        }
    }

    public static Bitmap decodeSampledBitmap(File file, int minEdge) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream input = new FileInputStream(file)) {
            BitmapFactory.decodeStream(input, null, options);
        }
        int sampleSize = 1;
        // Only the width is measured. The sample size doubles while half the current decoded width
        // is still at least minEdge: width 4000 with minEdge 900 gives 4 (4000/8 = 500 stops the
        // loop), a 1000 px wide decode.
        while (options.outWidth / (sampleSize * 2) >= minEdge) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, sampleSize);
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (InputStream input2 = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(input2, null, options);
        }
    }

    public static void downloadToFile(String url, File file) throws IOException {
        HttpURLConnection connection = null;
        // Data goes to a .tmp sibling first, so a failed download leaves no partial file at the
        // final path.
        File tmpFile = new File(file.getAbsolutePath() + ".tmp");
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Accept", "image/avif,image/webp,image/png,image/jpeg,*/*");
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                throw new IllegalStateException("HTTP " + responseCode);
            } else if (connection.getContentLengthLong() > 10485760L) {
                throw new IllegalStateException("image too large");
            } else {
                int read;
                byte[] buffer = new byte[16384];
                long total = 0;
                InputStream inputStream = connection.getInputStream();
                try {
                    FileOutputStream outputStream = new FileOutputStream(tmpFile);
                    try {
                        while ((read = inputStream.read(buffer)) >= 0) {
                            total += (long) read;
                            if (total > 10485760L) {
                                throw new IllegalStateException("image too large");
                            }
                            outputStream.write(buffer, 0, read);
                        }
                        // sync forces the bytes to disk before the rename makes the file visible
                        // under its final name.
                        outputStream.getFD().sync();
                    } catch (Throwable error) {
                        try {
                            outputStream.close();
                        } catch (Throwable closeError) {
                            // A close failure is attached as suppressed, so the first error is
                            // what propagates.
                            error.addSuppressed(closeError);
                        }
                        throw error;
                    }
                    outputStream.close();
                } catch (Throwable error) {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                    }
                    throw error;
                }
                inputStream.close();
                // An existing target is deleted before the rename. If that delete fails, the old
                // file stays and the call throws.
                if (!file.exists() || file.delete()) {
                    if (!tmpFile.renameTo(file)) {
                        throw new IllegalStateException("cache commit failed");
                    }
                    return;
                }
                throw new IllegalStateException("cache replace failed");
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // The temp file is removed only when the target is absent, which covers every failure
            // before the rename.
            if (tmpFile.exists() && !file.exists()) {
                tmpFile.delete();
            }
        }
    }

    public static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // b & 255 maps the signed byte to 0..255, so each byte prints as exactly two hex
                // digits, 64 characters in all.
                sb.append(String.format(Locale.ROOT, "%02x", b & 255));
            }
            return sb.toString();
        } catch (Exception exception) {
            // If the digest fails, the key falls back to the decimal hashCode of the text.
            return String.valueOf(text.hashCode());
        }
    }

    public void loadImage(ImageView imageView, String url, int maxEdgePx, Runnable onLoaded) {
        imageView.setTag(url);
        if (TextUtils.isEmpty(url)) {
            // An empty url returns without running onLoaded.
            return;
        }
        Bitmap cached = (Bitmap) ((BitmapCache) bitmapCache).get(url);
        // A recycled bitmap counts as a miss and is fetched again. A hit runs onLoaded at once on
        // the caller's thread.
        if (cached != null && !cached.isRecycled()) {
            imageView.setImageBitmap(cached);
            onLoaded.run();
            return;
        }
        ((ExecutorService) prefs).execute(new ImageLoadTask(this, url, maxEdgePx, imageView, onLoaded));
    }
}
