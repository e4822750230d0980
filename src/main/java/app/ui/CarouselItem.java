package app.ui;

import android.net.Uri;

/**
 * One home carousel image with its crop: rotation in degrees, zoom factor and offsets as fractions of the frame.
 */
public final class CarouselItem {
    public final Uri uri;
    public float rotation, zoom = 1f, offsetX, offsetY;

    public CarouselItem(Uri uri) {
        this.uri = uri;
    }
}
