package app.ui;

/** Another name the callers give DialogFactory. */
public final class LayoutHelper extends DialogFactory {
}
