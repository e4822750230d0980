package app.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/** Icon of a top-level shop category (cat, dog, exotic, plant): the species emoji the app uses for members. */
public final class CategoryIconView extends TextView {
    public CategoryIconView(Context context, String key) {
        super(context);
        setText("cat".equals(key) ? "\ud83d\udc31" : "dog".equals(key) ? "\ud83d\udc36"
                : "plant".equals(key) ? "\ud83c\udf31" : "\ud83d\udc39");
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        setGravity(Gravity.CENTER);
        setIncludeFontPadding(false);
    }
}
