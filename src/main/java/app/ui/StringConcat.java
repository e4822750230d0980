package app.ui;

/** Another name the callers give DialogFactory. */
public final class StringConcat extends DialogFactory {
}
