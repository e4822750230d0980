/*
 * Holds a process-wide concurrent map in a static field.
 */
package app.ui;

import java.util.concurrent.ConcurrentHashMap;

public abstract class CacheHolder {
    public static final ConcurrentHashMap entries = new ConcurrentHashMap();
}
