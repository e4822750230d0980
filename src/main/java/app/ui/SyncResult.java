/*
 * Immutable result of a sync step: a success flag plus message and info strings.
 */
package app.ui;

public final class SyncResult {
        public final boolean success;
        public final String message;
        public final String info;

        public SyncResult(boolean success, String message, String info) {
            this.success = success;
            this.message = message;
            this.info = info;
        }
    }
