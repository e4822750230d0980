/*
 * FrameLayout whose one-argument constructor makes it fit system windows and gives it the cream
 * background. The two-argument constructor sets neither.
 */
package app.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.zalvivex.memory.MainActivity;

public final class InsetFrameLayout extends FrameLayout {

  public InsetFrameLayout(Context context) {
    super(context);
    setFitsSystemWindows(true);
    setBackgroundColor(MainActivity.colorCream);
  }

  public InsetFrameLayout(Context context, int variant) {
    super(context);
  }
}
