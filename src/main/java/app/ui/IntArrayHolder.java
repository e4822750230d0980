/*
 * Plain mutable holder of an int array together with count and capacity fields.
 */
package app.ui;

public final class IntArrayHolder {
    public int[] values;
    public int count;
    public int capacity;
}
