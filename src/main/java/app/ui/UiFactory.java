package app.ui;

/** Another name the callers give DialogFactory. */
public final class UiFactory extends DialogFactory {
}
