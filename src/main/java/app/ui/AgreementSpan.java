package app.ui;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvivex.memory.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * A link span that opens a dialog showing a raw text resource under the given title.
 */
public final class AgreementSpan extends ClickableSpan {
  public final MainActivity activity;
  public final String title;
  public final int rawResId;

  public AgreementSpan(MainActivity activity, String title, int rawResId) {
    this.activity = activity;
    this.title = title;
    this.rawResId = rawResId;
  }

  @Override
  public final void onClick(View view) {
    String title, description;
    int resId = this.rawResId;
    MainActivity activity = this.activity;
    Dialog dialog = new Dialog(activity);
    // 1 is Window.FEATURE_NO_TITLE. It must be requested before setContentView.
    dialog.requestWindowFeature(1);
    LinearLayout root = DialogFactory.newLinearLayout(activity, 1);
    root.setPadding(activity.dpToPx(18), activity.dpToPx(16), activity.dpToPx(18), activity.dpToPx(16));
    int fillColor = MainActivity.colorSurface;
    int textColor = MainActivity.colorTextDark;
    root.setBackground(activity.roundedBackground(fillColor, textColor, 2, 22));
    LinearLayout linearLayout = new LinearLayout(activity);
    linearLayout.setGravity(16);
    title = this.title;
    TextView createTextView = activity.createTextView(title, 19.0f, textColor, 8388627);
    createTextView.setTypeface(activity.appTypeface, 1);
    linearLayout.addView(createTextView, new LinearLayout.LayoutParams(0, activity.dpToPx(44), 1.0f));
    TextView createTextView2 = activity.createTextView(
        "\u00d7", 26.0f, MainActivity.colorTextMuted, 17);
    // The close button's content description is the title with a fixed prefix, for screen readers.
    description = "\u5173\u95ed".concat(title);
    createTextView2.setContentDescription(description);
    createTextView2.setOnClickListener(new DismissClickListener(dialog, 13));
    linearLayout.addView(createTextView2, new LinearLayout.LayoutParams(activity.dpToPx(42), activity.dpToPx(42)));
    root.addView(linearLayout);
    ScrollView scrollView = new ScrollView(activity);
    StringBuilder sb = new StringBuilder();
    String str;
    try {
      try (BufferedReader bufferedReader = new BufferedReader(
          new InputStreamReader(activity.getResources().openRawResource(resId), StandardCharsets.UTF_8))) {
        while (true) {
          String line = bufferedReader.readLine();
          if (line == null) {
            break;
          }
          // readLine strips line endings, so lines are rejoined with '\n' and there is no trailing
          // newline.
          if (sb.length() > 0) {
            sb.append('\n');
          }
          sb.append(line);
        }
      }
      str = sb.toString();
    } catch (Exception ex) {
      str = "\u6587\u4ef6\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002";
    }
    TextView createTextView3 = activity.createTextView(str, 13.0f,
        MainActivity.colorTextDark, 8388611);
    createTextView3.setTextIsSelectable(true);
    createTextView3.setLineSpacing(activity.dpToPx(3), 1.08f);
    createTextView3.setPadding(activity.dpToPx(2), activity.dpToPx(8), activity.dpToPx(7), activity.dpToPx(18));
    scrollView.addView(createTextView3, new FrameLayout.LayoutParams(
        -1, -2));
    // Height 0 with weight 1 gives the scroll view all the space left under the header row.
    root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
    dialog.setContentView(root);
    dialog.show();
    Window window = dialog.getWindow();
    if (window != null) {
      // A transparent window background lets only the rounded panel show.
      window.setBackgroundDrawable(new ColorDrawable(0));
      int widthPixels = activity.getResources().getDisplayMetrics().widthPixels;
      int heightPixels = activity.getResources().getDisplayMetrics().heightPixels;
      // Each side takes the smaller of a dp cap and a screen fraction. On a 1080 px wide screen,
      // 0.94 gives 1015 px, used whenever 620 dp converts to more.
      window.setLayout(Math.min((int) activity.dpToPx(620), (int) (widthPixels * 0.94f)),
          Math.min((int) activity.dpToPx(760), (int) (heightPixels * 0.88f)));
    }
  }

  @Override
  public final void updateDrawState(TextPaint textPaint) {
    // Link text is drawn in linkColor, underlined and fake-bold.
    textPaint.setColor(MainActivity.linkColor);
    textPaint.setUnderlineText(true);
    textPaint.setFakeBoldText(true);
  }
}
