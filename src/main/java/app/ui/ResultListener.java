/*
 * Single-method callback that receives a SyncResult when an operation finishes.
 */
package app.ui;

public interface ResultListener {
    void onResult(SyncResult result);
}
