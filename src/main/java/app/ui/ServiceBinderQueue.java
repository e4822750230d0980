/*
 * Passes a bound service's IBinder from the connection callback to a waiting caller through a
 * blocking queue. onServiceConnected queues each binder it receives. takeBinder may be called once
 * per instance and waits up to five seconds, returning null on timeout. Both mode values behave
 * the same in every method.
 */
package app.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class ServiceBinderQueue implements ServiceConnection {
    public final int mode;
    public boolean consumed;
    public final LinkedBlockingQueue binders;

    public ServiceBinderQueue(int mode) {
        this.mode = mode;
        switch (mode) {
            case 1:
                consumed = false;
                binders = new LinkedBlockingQueue<>();
                break;
            default:
                consumed = false;
                binders = new LinkedBlockingQueue<>();
                break;
        }
    }

    private final void onModeZeroDisconnected(ComponentName name) {
    }

    private final void onModeOneDisconnected(ComponentName name) {
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        switch (mode) {
            case 0 -> {
                try {
                    // The queue is unbounded, so put does not block here and the interrupt handler
                    // has nothing to undo.
                    binders.put(binder);
                } catch (InterruptedException e) {
                }
            }
            default -> {
                try {
                    binders.put(binder);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Nothing to clean up on disconnect.
    }

    public final IBinder takeBinder() throws InterruptedException {
        switch (mode) {
            case 0 -> {
                // A second call throws IllegalStateException, even if the first one timed out with
                // null.
                if (consumed) {
                    throw new IllegalStateException();
                }
                consumed = true;
                return (IBinder) binders.poll(5L, TimeUnit.SECONDS);
            }
            default -> {
                if (consumed) {
                    throw new IllegalStateException();
                }
                consumed = true;
                return (IBinder) binders.poll(5L, TimeUnit.SECONDS);
            }
        }
    }
}
