package app.ui;

import android.content.Context;

import java.io.File;
import java.util.HashMap;

/**
 * Local copy of the web cashier's files: a zip downloaded into downloadDir, checked and unpacked
 * into targetDir (MemoryStore kind 3), then served to the pay page by PayWebViewClient.
 */
public final class LocalWebPayManager {
    public static final LocalWebPayManager instance = new LocalWebPayManager();
    public Context context;
    public String downloadDir;
    public String targetDir;
    public boolean downloading;
    // Page URL (without query) -> file name under targetDir.
    public final HashMap<String, String> fileNames = new HashMap<>();

    public boolean isEnabled() {
        return !downloading && targetDir != null && new File(targetDir).isDirectory();
    }
}
