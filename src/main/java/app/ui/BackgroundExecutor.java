/*
 * Lazily creates one shared thread pool on first use and hands every submitted task to it.
 */
package app.ui;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BackgroundExecutor {
    public static volatile ThreadPoolExecutor executor;
    
    public static void execute(Runnable task) {
        // Double-checked locking: the volatile field lets the unlocked first check see a fully
        // built pool, and the second check inside the lock stops two threads from each creating
        // one.
        if (executor == null) {
            synchronized (BackgroundExecutor.class) {
                if (executor == null) {
                    // The queue is unbounded, so the pool never grows past its four core threads;
                    // idle threads, core ones included, end after two seconds.
                    executor = new ThreadPoolExecutor(4, 32,
                            2L, TimeUnit.SECONDS,
                            new LinkedBlockingDeque<>(), new BackgroundThreadFactory());
                    executor.allowCoreThreadTimeOut(true);
                }
            }
        }
        executor.execute(task);
    }

    static {
        try {
            if(executor != null) {
                executor.allowCoreThreadTimeOut(true);
            }
        } catch (Throwable e) {
            LogUtil.logError(e);
        }
    }
}
