package app.ui;

/** The expected SHA-256 (hex) of a downloaded web cashier package. */
public final class LocalDataInfo {
    public String sha256;
}
