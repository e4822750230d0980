package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Crop editor of a carousel image: drag to move, pinch to zoom. The item's rotation, zoom and
 * offsets (fractions of the frame) are changed in place; render draws the same crop elsewhere.
 */
public final class CropView extends View {
    public Bitmap bitmap;
    public final CarouselItem item;
    public final ScaleGestureDetector scaleDetector;
    public float lastX, lastY;
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public CropView(Context context, CarouselItem item) {
        super(context);
        this.item = item;
        this.scaleDetector = new ScaleGestureDetector(context, new ZoomGestureListener(this));
        setBackgroundColor(Color.rgb(44, 41, 39));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) canvas.drawBitmap(bitmap, matrix(bitmap, item, getWidth(), getHeight()), paint);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
            item.offsetX += (event.getX() - lastX) / Math.max(1, getWidth());
            item.offsetY += (event.getY() - lastY) / Math.max(1, getHeight());
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    /** Centre-crops the bitmap into a w x h frame, then applies the item's zoom, rotation and offset. */
    public static Matrix matrix(Bitmap bitmap, CarouselItem item, int w, int h) {
        Matrix m = new Matrix();
        boolean sideways = Math.round(item.rotation / 90f) % 2 != 0;
        float bw = sideways ? bitmap.getHeight() : bitmap.getWidth();
        float bh = sideways ? bitmap.getWidth() : bitmap.getHeight();
        float scale = Math.max(w / bw, h / bh) * item.zoom;
        m.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        m.postRotate(item.rotation);
        m.postScale(scale, scale);
        m.postTranslate(w / 2f + item.offsetX * w, h / 2f + item.offsetY * h);
        return m;
    }

    /** The crop as a new w x h bitmap. */
    public static Bitmap render(Bitmap bitmap, CarouselItem item, int w, int h) {
        Bitmap out = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(bitmap, matrix(bitmap, item, out.getWidth(), out.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }
}
