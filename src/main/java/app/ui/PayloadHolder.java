/*
 * Mutable holder for one text value shared between callers.
 */
package app.ui;

public final class PayloadHolder {
    public String text;
}
