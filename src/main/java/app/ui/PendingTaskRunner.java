/*
 * Drains the tasks queued on ShopCatalog and runs each one; a runner built with mode 0 does
 * nothing. The queue and its scheduled flag are shared state guarded by ShopCatalog.lock.
 */
package app.ui;


import java.util.ArrayList;

public final class PendingTaskRunner implements Runnable {

    public final int mode;

    public PendingTaskRunner(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                break;
            default:
                ArrayList tasks;
                // The flag is reset and the queue copied and cleared under the lock. Tasks queued
                // afterwards therefore schedule a new run, and the tasks below run outside the
                // lock.
                synchronized (ShopCatalog.lock) {
                    ShopCatalog.loadScheduled = false;
                    tasks = new ArrayList<>(ShopCatalog.pendingTasks);
                    ShopCatalog.pendingTasks.clear();
                }
                for (Runnable runnable : (ArrayList<Runnable>) tasks) {
                    try {
                        runnable.run();
                    } catch (Exception ignored) {
                        // A failing task must not keep the others from running
                    }
                }
                break;
        }
    }
}
