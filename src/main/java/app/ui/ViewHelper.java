/*
 * Static helpers for receiving sticky broadcasts and applying uniform auto-size text ranges to
 * TextViews.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.TypedValue;
import android.widget.TextView;

public abstract class ViewHelper {
    public static Intent registerReceiverCompat(Context context, IntentFilter intentFilter) {
        // With a null receiver nothing stays registered, and the call only returns the current
        // sticky intent matching the filter, or null if there is none.
        return context.registerReceiver(null, intentFilter, Context.RECEIVER_EXPORTED);
    }

    public static void applySmallAutoSize(TextView textView) {
        // Sizes run from 12 to 14 sp in steps of 1.
        textView.setAutoSizeTextTypeUniformWithConfiguration(12, 14, 1, TypedValue.COMPLEX_UNIT_SP);
    }

    public static void applyLargeAutoSize(TextView textView) {
        // Sizes run from 14 to 18 sp in steps of 1.
        textView.setAutoSizeTextTypeUniformWithConfiguration(14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
    }
}
