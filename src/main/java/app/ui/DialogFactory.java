package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Static view builders shared by the screens. The int argument of the layout builders is the
 * orientation or the gravity, as each name says.
 */
public class DialogFactory {

    public static LinearLayout newLinearLayout(Context context, int orientation) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(orientation);
        return layout;
    }

    public static LinearLayout createColumn(Context context, int orientation) { return newLinearLayout(context, orientation); }
    public static LinearLayout createLayout(Context context, int orientation) { return newLinearLayout(context, orientation); }
    public static LinearLayout createPanel(Context context, int orientation) { return newLinearLayout(context, orientation); }
    public static LinearLayout createLinearLayout(Context context, int orientation) { return newLinearLayout(context, orientation); }
    public static LinearLayout layoutWithOrientation(Context context, int orientation) { return newLinearLayout(context, orientation); }
    public static LinearLayout orientedLayout(Context context, int orientation) { return newLinearLayout(context, orientation); }
    public static LinearLayout linearLayout(Context context, int orientation) { return newLinearLayout(context, orientation); }

    public static LinearLayout layoutWithGravity(Context context, int gravity) {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(gravity);
        return layout;
    }

    public static LinearLayout createRow(Context context, int gravity) { return layoutWithGravity(context, gravity); }
    public static LinearLayout createGroup(Context context, int gravity) { return layoutWithGravity(context, gravity); }
    public static LinearLayout alignedLayout(Context context, int gravity) { return layoutWithGravity(context, gravity); }

    /** A dialog with the given window feature requested (1 is FEATURE_NO_TITLE). */
    public static Dialog createDialog(Context context, int feature) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(feature);
        return dialog;
    }

    public static String concat(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    public static String buildFileName(StringBuilder builder, String first, String second) { return concat(builder, first, second); }

    /** The values 1..count, the ordinals of an int-backed enumeration. */
    public static int[] ordinalValues(int count) {
        int[] values = new int[count];
        for (int index = 0; index < count; index++) values[index] = index + 1;
        return values;
    }
}
