/*
 * Mutable pair of strings, both starting empty rather than null.
 */
package app.ui;

public final class StringPair {
    public String first = "";
    public String second = "";
}
