/*
 * Runs one of four background jobs, chosen by the constructor used: caching and showing a carousel
 * thumbnail, loading a thumbnail for a crop dialog, finishing a banner page turn, or posting a
 * sync acknowledgement with retries. Every constructor stores its arguments in the same generic
 * fields, so what target, item, text, label, view and index hold depends on kind, and run casts
 * them back with the matching mapping. Thumbnail results reach the UI thread through another task,
 * while the acknowledgement result goes to the listener on the worker thread.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvivex.memory.MainActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;

public final class BackgroundTask2 implements Runnable {
    /**
     * Set only by the constructors: 0 cached thumbnail, 1 dialog thumbnail, 2 banner page turn, 3
     * acknowledgement; run handles 3 in its default branch.
     */
    public final int kind;

    public final Object target;
    public final Object label;
    public final Object view;
    public final Object text;
    public final int index;
    public final Object item;

    public BackgroundTask2(MainActivity activity, CarouselItem item, int n, Dialog dialog,
                           TextView textView, CropView cropView) {
        this.kind = 1;
        this.target = activity;
        this.item = item;
        this.index = n;
        this.text = dialog;
        this.label = textView;
        this.view = cropView;
    }

    /**
     * The cache key goes into text and the reason string into label, the reverse of the dialog
     * constructor's use of those slots, and run reads them back the same way.
     */
    public BackgroundTask2(MainActivity activity, CarouselItem item, int n, String cacheKey,
                           ImageView imageView, String reason) {
        this.kind = 0;
        this.target = activity;
        this.item = item;
        this.index = n;
        this.text = cacheKey;
        this.view = imageView;
        this.label = reason;
    }

    public BackgroundTask2(BannerCarousel carousel, int direction, ArrayList pets,
                           TextView label, PetSnapshot pet, ImageView image) {
        this.kind = 2;
        this.target = carousel;
        this.index = direction;
        this.item = pets;
        this.text = label;
        this.label = pet;
        this.view = image;
    }

    public BackgroundTask2(ApiClient apiClient, String token, String shareId, String transferId,
                           int partIndex, ResultListener listener) {
        this.kind = 3;
        this.target = apiClient;
        this.text = token;
        this.label = shareId;
        this.item = transferId;
        this.index = partIndex;
        this.view = listener;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                final MainActivity mainActivity = (MainActivity) this.target;
                final CarouselItem carouselItem = (CarouselItem) this.item;
                // loadThumbnail runs on this worker thread; a null bitmap ends the job with
                // nothing cached or shown.
                final Bitmap bitmap = mainActivity.loadThumbnail(carouselItem.uri, this.index);
                if (bitmap != null) {
                    final LruCache cache = mainActivity.bitmapCache;
                    if (cache != null) {
                        cache.put((String) this.text, bitmap);
                    }
                    mainActivity.runOnUiThread(new ImageApplyTask(
                            mainActivity, (ImageView) this.view, (String) this.label,
                            bitmap, carouselItem, 1));
                }
                return;
            case 1:
                final MainActivity mainActivity2 = (MainActivity) this.target;
                final Bitmap bitmap2 = mainActivity2.loadThumbnail(
                        ((CarouselItem) this.item).uri, this.index);
                // Unlike kind 0, the dialog task is posted even when the bitmap is null, so
                // TaskRunner must handle that case.
                mainActivity2.runOnUiThread(new TaskRunner(
                        (Dialog) this.text, bitmap2, (TextView) this.label, (CropView) this.view, 5));
                return;
            case 2:
                final BannerCarousel carousel = (BannerCarousel) this.target;
                final int direction = this.index;
                final ArrayList pets = (ArrayList) this.item;
                // Adding pets.size() before the modulus keeps a backward turn in range: with
                // pageIndex 0, direction -1 and four pets, (0 - 1 + 4) % 4 gives 3. The list must
                // not be empty, since its size is the divisor.
                carousel.pageIndex = (carousel.pageIndex + direction + pets.size()) % pets.size();
                carousel.activeSlot = 1 - carousel.activeSlot;
                // The label shows the one-based position, so pageIndex 3 of four pets ends in 4 /
                // 4.
                final String text = ((PetSnapshot) this.label).name
                        + "\u7684\u7167\u7247\u5899  \u00b7  "
                        + (carousel.pageIndex + 1) + " / " + pets.size();
                ((TextView) this.text).setText(text);
                final ImageView imageView = (ImageView) this.view;
                // The staged image is hidden and moved back to zero offset, and the carousel is
                // marked idle so a later turn can start.
                imageView.setVisibility(View.INVISIBLE);
                imageView.setTranslationX(0.0f);
                carousel.stagedDirection = 0;
                carousel.animating = false;
                // The next automatic turn is scheduled only while the banner is visible; otherwise
                // sliding stops here.
                if (carousel.isBannerVisible()) {
                    carousel.scheduleAutoSlide();
                    return;
                }
                return;
            default:
                final ApiClient apiClient = (ApiClient) this.target;
                final String token = (String) this.text;
                final String shareId = (String) this.label;
                final String transferId = (String) this.item;
                final int index = this.index;
                final ResultListener listener = (ResultListener) this.view;
                // Up to five attempts, waiting a little longer after each failed one
                for (int i = 0; i < 5; i++) {
                    HttpURLConnection connection = null;
                    try {
                        // Each attempt opens a fresh POST connection with the token and sends
                        // shareId, transferId and partIndex as a UTF-8 JSON body of fixed length.
                        connection = apiClient.openConnection("/api/v1/sync/ack", "POST", token);
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        connection.setDoOutput(true);
                        final JSONObject jsonObject = new JSONObject();
                        jsonObject.put("shareId", shareId);
                        jsonObject.put("transferId", transferId);
                        jsonObject.put("partIndex", index);
                        final byte[] bytes = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
                        connection.setFixedLengthStreamingMode(bytes.length);
                        final OutputStream outputStream = connection.getOutputStream();
                        try {
                            outputStream.write(bytes);
                        } catch (Throwable t) {
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (Throwable t2) {
                                    t.addSuppressed(t2);
                                }
                            }
                            throw t;
                        }
                        outputStream.close();
                        final int responseCode = connection.getResponseCode();
                        ApiClient.handleResponse(connection, responseCode);
                        if (responseCode >= 200 && responseCode < 300) {
                            listener.onResult(new SyncResult(true, "\u5df2\u786e\u8ba4", shareId));
                            return;
                        }
                        // Authorization errors are not retried
                        if (responseCode == 401 || responseCode == 403) {
                            // Breaking skips the delay; the finally block still disconnects, and
                            // the failure result is sent after the loop.
                            break;
                        }
                    } catch (Exception ignored) {
                        // retried after the delay below
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    try {
                        // Delays grow by 500 ms per attempt, giving 500, 1000, 1500, 2000 and 2500
                        // ms, the last one also following the fifth failed attempt.
                        Thread.sleep((i + 1) * 500L);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // Reached after five failed attempts, an authorization error or an interruption,
                // and carries a fixed failure message with the shareId.
                listener.onResult(new SyncResult(false, "\u786e\u8ba4\u5931\u8d25", shareId));
        }
    }
}
