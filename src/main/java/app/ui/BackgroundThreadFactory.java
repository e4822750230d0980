/*
 * Names each worker thread sdk-background and marks it daemon, so it never keeps the process
 * alive.
 */
package app.ui;

import java.util.concurrent.ThreadFactory;

/** Daemon worker threads of BackgroundExecutor. */
public final class BackgroundThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable task) {
        Thread thread = new Thread(task, "sdk-background");
        thread.setDaemon(true);
        return thread;
    }
}
