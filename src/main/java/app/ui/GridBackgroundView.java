/*
 * Fills the shop screen's background with a solid color and overlays faint horizontal ruled lines.
 * Spacing and stroke width are scaled through the activity's dp conversion.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.FrameLayout;

import com.zalvivex.shop.ShopActivity;

public final class GridBackgroundView extends FrameLayout {
    public final ShopActivity activity;

    public final Paint paint;

    public GridBackgroundView(ShopActivity activity, ShopActivity context) {
        super(context);
        this.activity = activity;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setFitsSystemWindows(true);
        // FrameLayout, as a ViewGroup, skips onDraw by default; without this the ruled lines would
        // never be drawn.
        setWillNotDraw(false);
        setBackgroundColor(ShopActivity.colorBackground);
        // Alpha 12 of 255 keeps the lines barely visible over the background color.
        this.paint.setColor(Color.argb(12, 183, 151, 126));
        this.paint.setStrokeWidth(activity.dp(1.0f));
    }

    // Draws faint horizontal ruled lines across the background
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ShopActivity shopActivity = this.activity;
        // Lines start 22 dp from the top and repeat every 30 dp (22, 52, 82 dp, and so on) until
        // the view height is reached.
        for (int y = shopActivity.dp(22.0f); y < getHeight(); y += shopActivity.dp(30.0f)) {
            float lineY = y;
            canvas.drawLine(0.0f, lineY, getWidth(), lineY, this.paint);
        }
    }
}
