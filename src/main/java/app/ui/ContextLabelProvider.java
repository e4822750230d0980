/*
 * Single-method contract for producing a label string from a Context.
 */
package app.ui;

import android.content.Context;

public interface ContextLabelProvider {
    String resolveLabel(Context context);
}
