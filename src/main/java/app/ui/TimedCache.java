/*
 * Keeps strings in a static concurrent map. put stamps each entry with the current time and a TTL,
 * and get returns the value only while the entry is younger than that TTL. A stale entry is
 * removed when a lookup finds it.
 */
package app.ui;

import java.util.concurrent.ConcurrentHashMap;

// String cache whose entries expire one day after they were stored.
public abstract class TimedCache {
    public static final ConcurrentHashMap entries = new ConcurrentHashMap();

    public static String get(String key) {
        CacheEntry cacheEntry;
        long ttl;
        ConcurrentHashMap concurrentHashMap = entries;
        if (concurrentHashMap == null || (cacheEntry = (CacheEntry) concurrentHashMap.get(key)) == null) {
            return null;
        }
        ttl = cacheEntry.ttl;
        String value = cacheEntry.value;
        // Example: an entry stored at time 0 with TTL 86,400,000 ms is returned up to 86,399,999
        // ms. At 86,400,000 ms it is removed and null is returned.
        if (System.currentTimeMillis() - cacheEntry.timestamp < ttl && value != null) {
            return value;
        }
        concurrentHashMap.remove(key);
        return null;
    }

    public static void put(String key, String value) {
        // A null value is stored as an empty string, so get can't confuse a stored value with a
        // miss.
        if (value == null) {
            value = "";
        }
        ConcurrentHashMap concurrentHashMap = entries;
        // The existing entry object is reused and overwritten, so putting the same key again
        // restarts its expiry.
        CacheEntry cacheEntry = (CacheEntry) concurrentHashMap.get(key);
        if (cacheEntry == null) {
            cacheEntry = new CacheEntry();
        }
        cacheEntry.value = value;
        cacheEntry.ttl = 86400000L;
        cacheEntry.timestamp = System.currentTimeMillis();
        concurrentHashMap.put(key, cacheEntry);
    }
}
