package app.ui;

/** Receives the text to show when a payment could not be started or confirmed. */
public interface PayCallback {
    void accept(String message);
}
