/*
 * Pinch listener that scales the crop view's current item zoom, clamped between 1 and 4.
 */
package app.ui;

import android.view.ScaleGestureDetector;

public final class ZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final CropView view;

    public ZoomGestureListener(CropView view) {
        this.view = view;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        CropView view = this.view;
        CarouselItem item = view.item;
        if (item == null) {
            return false;
        } else {
            // Example: zoom 3.5 with factor 1.2 gives 4.2, clamped to 4. Returning true lets the
            // detector reset its factor for each event.
            item.zoom = Math.max(1.0F, Math.min(4.0F, item.zoom * detector.getScaleFactor()));
            view.invalidate();
            return true;
        }
    }
}
