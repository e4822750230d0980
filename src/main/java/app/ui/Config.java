package app.ui;

/** Switches of the payment SDK code, one per process. */
public final class Config {
    static final Config instance = new Config();
    // Hand a waiting caller the default (unpaid) result when the pay page never opened.
    public boolean fallbackEnabled = true;

    public static Config getInstance() {
        return instance;
    }
}
