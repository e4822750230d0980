/*
 * TextView that draws a rounded orange bar, 14dp wide and 3dp tall, on top of its normal text
 * while showIndicator is true. The bar is centred horizontally and sits 2dp above the bottom edge.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

import com.zalvivex.memory.MainActivity;

public final class IndicatorView extends TextView {

  public final Paint paint;

  /**
   * Read only in onDraw, so a change appears only after the view is invalidated.
   */
  public boolean showIndicator;

  public final MainActivity activity;

  /**
   * The first argument is used for dp-to-pixel conversion; the second is the view's context.
   */
  public IndicatorView(MainActivity activity, MainActivity context) {
    super(context);
    this.activity = activity;
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(MainActivity.colorOrange);
  }

  @Override
  public final void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (!showIndicator) {
      return;
    }
    float width = activity.dpToPx(14.0f);
    float height = activity.dpToPx(3.0f);
    float left = (getWidth() - width) / 2.0f;
    float top = getHeight() - activity.dpToPx(2.0f) - height;
    // A corner radius of half the height gives the bar fully rounded ends.
    canvas.drawRoundRect(left, top, left + width, top + height, height / 2f, height / 2f, paint);
  }
}
