package app.ui;


import java.util.ArrayList;

/**
 * Mode 0 does nothing; any other mode drains ShopCatalog.pendingTasks.
 */
public final class PendingTaskRunner implements Runnable {

    public final int mode;

    public PendingTaskRunner(int i) {
        this.mode = i;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                break;
            default:
                ArrayList remove;
                // The queue is copied and cleared under the lock, and scheduled is reset so tasks
                // added later schedule a new drain. The tasks run outside the lock, so they can
                // enqueue more without blocking.
                synchronized (ShopCatalog.lock) {
                    ShopCatalog.loadScheduled = false;
                    remove = new ArrayList<>(ShopCatalog.pendingTasks);
                    ShopCatalog.pendingTasks.clear();
                }
                for (Runnable runnable : (ArrayList<Runnable>) remove) {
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
