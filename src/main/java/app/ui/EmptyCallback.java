package app.ui;

/** A ResultListener for acknowledgements whose outcome nobody waits for. */
public final class EmptyCallback implements ResultListener {
    @Override
    public void onResult(SyncResult result) {
    }
}
