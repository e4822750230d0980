package app.ui;

import android.content.Context;

/** Pay-result strings and the statistics record store of the SDK code; none of them reads as paid. */
public abstract class RecordUtils {
    // Result left by a page that closed itself (SSL refused, for one), read when the pay page ends.
    public static String lastSnapshot;
    static RecordStore store;

    public static String snapshot() {
        return "resultStatus=6002";
    }

    public static String defaultResult() {
        return "resultStatus=4000";
    }

    public static RecordStore getStore(Context context) {
        if (store == null) store = new RecordStore();
        return store;
    }
}
