/*
 * Bitmap LRU cache keyed by string whose capacity is measured in kilobytes, not entry count,
 * because sizeOf reports each bitmap's byte size divided by 1024; maxSize must therefore be given
 * in kilobytes.
 */
package app.ui;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache<String, Bitmap> {
    public final int kind;

    public BitmapCache(int maxSize, int kind) {
        super(maxSize);
        this.kind = kind;
    }

    // Entry size in kilobytes, at least 1.
    @Override
    public int sizeOf(String key, Bitmap bitmap) {
        switch (kind) {
        case 0:
            return Math.max(1, bitmap.getByteCount() / 1024);
        default:
            return Math.max(1, bitmap.getByteCount() / 1024);
        }
    }
}
