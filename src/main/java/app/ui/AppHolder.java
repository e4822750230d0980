/*
 * Holds one process-wide AppState instance, created when this class initializes.
 */
package app.ui;

public abstract class AppHolder {
    public static final AppState shared = new AppState();
}
