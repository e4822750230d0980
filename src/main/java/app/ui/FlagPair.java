/*
 * Immutable pair of flags, success and cached, fixed at construction.
 */
package app.ui;

public final class FlagPair {

    public final boolean success;

    public final boolean cached;

    public FlagPair(boolean success, boolean cached) {
        this.success = success;
        this.cached = cached;
    }
}
