/*
 * Holds one transfer: its fixed url, filePath, metadata and items, plus a mutable byte total,
 * start and end times, status text, progress, and a state that starts at 1.
 */
package app.ui;

import java.util.ArrayList;

import org.json.JSONObject;

public final class TransferJob {
        public final String url; public final String filePath; public final JSONObject metadata; public final ArrayList items; public long totalBytes; public long startTime; public long endTime; public String status = ""; public int progress; public int state = 1;
        public TransferJob(String url, String filePath, JSONObject metadata, ArrayList items) { this.url = url; this.filePath = filePath; this.metadata = metadata; this.items = items; }
}
