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

    public static LinearLayout layoutWithGravity(Context context, int gravity) {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(gravity);
        return layout;
    }

    /** A dialog with the given window feature requested (1 is FEATURE_NO_TITLE). */
    public static Dialog createDialog(Context context, int feature) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(feature);
        return dialog;
    }

    public static String concat(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    /** The values 1..count, the ordinals of an int-backed enumeration. */
    public static int[] ordinalValues(int count) {
        int[] values = new int[count];
        for (int index = 0; index < count; index++) values[index] = index + 1;
        return values;
    }
}
