/*
 * Makes a link inside styled text that opens a dialog when tapped, and the dialog shows a document
 * read from a raw resource. onClick builds the whole view tree in code: a rounded vertical
 * container holds a header row with the title and a close control, and below it a scrolling,
 * selectable body. updateDrawState styles the link itself. The activity supplies the colors,
 * typeface, dp conversion and view helpers, so the span keeps a reference to it for as long as the
 * text holds the span.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.Gravity;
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

public final class AgreementSpan extends ClickableSpan {
  public final MainActivity activity;
  public final String title;
  /**
   * The raw resource is resolved only on click, so a bad id shows up as the fallback body text and
   * not as an error at construction.
   */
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
    // FEATURE_NO_TITLE must be requested before setContentView.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout root = DialogFactory.newLinearLayout(activity, LinearLayout.VERTICAL);
    root.setPadding(activity.dpToPx(18), activity.dpToPx(16), activity.dpToPx(18), activity.dpToPx(16));
    int fillColor = MainActivity.colorSurface;
    int textColor = MainActivity.colorTextDark;
    root.setBackground(activity.roundedBackground(fillColor, textColor, 2, 22));
    LinearLayout header = new LinearLayout(activity);
    header.setGravity(Gravity.CENTER_VERTICAL);
    title = this.title;
    TextView titleView = activity.createTextView(title, 19.0f, textColor, Gravity.START | Gravity.CENTER_VERTICAL);
    titleView.setTypeface(activity.appTypeface, Typeface.BOLD);
    // Width 0 with weight 1 lets the title take all the width left beside the fixed 42dp close
    // control.
    header.addView(titleView, new LinearLayout.LayoutParams(0, activity.dpToPx(44), 1.0f));
    TextView closeView = activity.createTextView(
        "\u00d7", 26.0f, MainActivity.colorTextMuted, Gravity.CENTER);
    // The close control's accessibility description is a fixed prefix followed by the document
    // title, so each dialog's control is named after its document.
    description = "\u5173\u95ed".concat(title);
    closeView.setContentDescription(description);
    closeView.setOnClickListener(new DismissClickListener(dialog, 13));
    header.addView(closeView, new LinearLayout.LayoutParams(activity.dpToPx(42), activity.dpToPx(42)));
    root.addView(header);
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
          // readLine strips line terminators, and a newline is added only between lines, so the
          // body has no trailing newline.
          if (sb.length() > 0) {
            sb.append('\n');
          }
          sb.append(line);
        }
      }
      str = sb.toString();
    } catch (Exception ex) {
      // Any failure while opening or reading the resource, including a missing id, puts a fixed
      // message in the body instead of letting the click throw.
      str = "\u6587\u4ef6\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002";
    }
    TextView bodyView = activity.createTextView(str, 13.0f,
        MainActivity.colorTextDark, Gravity.START);
    bodyView.setTextIsSelectable(true);
    bodyView.setLineSpacing(activity.dpToPx(3), 1.08f);
    bodyView.setPadding(activity.dpToPx(2), activity.dpToPx(8), activity.dpToPx(7), activity.dpToPx(18));
    scrollView.addView(bodyView, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    // Height 0 with weight 1 makes the scroll view fill the space under the header, so long text
    // scrolls inside the dialog.
    root.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
    dialog.setContentView(root);
    dialog.show();
    Window window = dialog.getWindow();
    if (window != null) {
      // A transparent window background lets the container's rounded corners show instead of the
      // default dialog frame.
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      int widthPixels = activity.getResources().getDisplayMetrics().widthPixels;
      int heightPixels = activity.getResources().getDisplayMetrics().heightPixels;
      // Each side takes the smaller of a dp cap and a screen share. For example, on a screen 1080
      // pixels wide where 620dp is larger, the width is (int)(1080 × 0.94) = 1015 pixels. Height
      // is capped the same way at 760dp or 88% of the screen height.
      window.setLayout(Math.min((int) activity.dpToPx(620), (int) (widthPixels * 0.94f)),
          Math.min((int) activity.dpToPx(760), (int) (heightPixels * 0.88f)));
    }
  }

  @Override
  public final void updateDrawState(TextPaint textPaint) {
    // The link is drawn in the activity's link color, underlined and with synthetic bold,
    // regardless of the surrounding text style.
    textPaint.setColor(MainActivity.linkColor);
    textPaint.setUnderlineText(true);
    textPaint.setFakeBoldText(true);
  }
}
