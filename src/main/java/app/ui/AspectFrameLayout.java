/*
 * FrameLayout that sets its own size from the width it is offered and the aspectRatio field, then
 * measures its children at that exact size. The mode given to the constructor picks a branch in
 * onMeasure. Both branches take the width from the incoming spec and set the height to that width
 * divided by aspectRatio.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public final class AspectFrameLayout extends FrameLayout {

    public float aspectRatio;

    public final int mode;

    public AspectFrameLayout(Context context, int mode) {
        super(context);
        this.mode = mode;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        switch (this.mode) {
            case 0:
                int size = View.MeasureSpec.getSize(widthMeasureSpec);
                // The height is rounded and kept at least 1 pixel; for example, width 1080 with
                // aspectRatio 1.5 gives height 720.
                int calculatedHeight = Math.max(1, Math.round(size / this.aspectRatio));
                super.onMeasure(
                        View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(calculatedHeight, View.MeasureSpec.EXACTLY)
                );
                return;
            default:
                int calculatedWidth = View.MeasureSpec.getSize(widthMeasureSpec);
                int targetHeight = Math.max(1, Math.round(calculatedWidth / this.aspectRatio));
                super.onMeasure(
                        View.MeasureSpec.makeMeasureSpec(calculatedWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(targetHeight, View.MeasureSpec.EXACTLY)
                );
       }
    }
}
