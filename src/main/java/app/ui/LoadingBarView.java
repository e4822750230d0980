/*
 * Text view that, while showProgress is true, draws a 14dp by 3dp bar with fully rounded ends in
 * CommunityActivity.orangeAccent, centred horizontally 2dp above its bottom edge.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

import com.zalvivex.community.CommunityActivity;

public final class LoadingBarView extends TextView {
    public final CommunityActivity activity;
    public boolean showProgress;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LoadingBarView(CommunityActivity activity, CommunityActivity context) {
        super(context);
        this.activity = activity;
        paint.setColor(CommunityActivity.orangeAccent);
    }

    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!showProgress) {
            return;
        }
        switch (CommunityActivity.paperBackground) {
            default:
                // If dpToPx doubles its input, a 100px-wide view gets a 28px bar starting at (100
                // - 28) / 2 = 36px.
                float width = activity.dpToPx(14.0f);
                float height = activity.dpToPx(3.0f);
                float left = (getWidth() - width) / 2f;
                float top = getHeight() - activity.dpToPx(2.0f) - height;
                canvas.drawRoundRect(left, top, left + width, top + height, height / 2f, height / 2f, paint);
                return;
        }
    }

}
