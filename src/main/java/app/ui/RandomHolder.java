/*
 * Shares one lazily created SecureRandom; the volatile field and the re-check inside the lock let
 * concurrent first calls create only one instance.
 */
package app.ui;

import java.security.SecureRandom;

public abstract class RandomHolder {
    public static volatile SecureRandom instance;
    static {
        "0123456789ABCDEF".toCharArray();
    }

    public static SecureRandom getInstance() { // 获取单例实例，如果不存在则创建一个新的实例，并返回该实例。
        if (instance != null) return instance;
        synchronized (RandomHolder.class) {
            if (instance == null) instance = new SecureRandom();
        }
        return instance;
    }
}
