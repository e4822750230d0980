/*
 * Shows a loaded bitmap cropped to its view's size, unless the view's tag no longer holds this
 * key.
 */
package app.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.zalvivex.memory.MainActivity;

/**
 * Shows a loaded carousel image with its crop, unless the view has since been given another image.
 */
public final class ImageApplyTask implements Runnable {
    public final ImageView view;
    public final String key;
    public final Bitmap bitmap;
    public final CarouselItem item;

    public ImageApplyTask(MainActivity activity, ImageView view, String key, Bitmap bitmap, CarouselItem item, int kind) {
        this.view = view;
        this.key = key;
        this.bitmap = bitmap;
        this.item = item;
    }

    @Override
    public final void run() {
        // A reused view carries another key, so the stale bitmap is dropped.
        if (!key.equals(view.getTag())) return;
        // An unmeasured view reports 0, so the bitmap's own size is used: with an 800×600 bitmap
        // and an unlaid view, the render is 800×600.
        int w = view.getWidth() > 0 ? view.getWidth() : bitmap.getWidth();
        int h = view.getHeight() > 0 ? view.getHeight() : bitmap.getHeight();
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setImageBitmap(CropView.render(bitmap, item, w, h));
    }
}
