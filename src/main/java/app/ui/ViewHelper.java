package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

public abstract class ViewHelper {
    /**
     * A null receiver registers nothing and only returns the current sticky broadcast matching the
     * filter, or null.
     */
    public static Intent registerReceiverCompat(Context context, IntentFilter intentFilter) {
        return context.registerReceiver(null, intentFilter, Context.RECEIVER_EXPORTED);
    }

    public static void applySmallAutoSize(TextView textView) {
        // Sizes run from 12 to 14 in steps of 1; unit 2 is sp.
        textView.setAutoSizeTextTypeUniformWithConfiguration(12, 14, 1, 2);
    }

    public static void applyLargeAutoSize(TextView textView) {
        textView.setAutoSizeTextTypeUniformWithConfiguration(14, 18, 1, 2);
    }
}
