/*
 * Immutable record of a file to download: a display name, its local destination file and an
 * expected hash.
 */
package app.ui;

import java.io.File;

public final class DownloadTarget {
        public final String name;
        public final File file;
        public final String hash;

        public DownloadTarget(String name, File file, String hash) {
            this.name = name;
            this.file = file;
            this.hash = hash;
        }
    }
