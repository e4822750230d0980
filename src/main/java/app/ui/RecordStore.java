package app.ui;

import java.util.LinkedHashMap;

/** Statistics records waiting to be sent, oldest first. */
public final class RecordStore {
    public final LinkedHashMap<String, String> entries = new LinkedHashMap<>();
}
