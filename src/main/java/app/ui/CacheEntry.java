package app.ui;

/** One value of TimedCache with its time to live. */
public final class CacheEntry {
    public String value;
    public long ttl;
    public long timestamp;
}
