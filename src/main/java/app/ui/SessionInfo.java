package app.ui;

/** State and event log of one payment session of the SDK code. */
public final class SessionInfo {
    public boolean activityCreated;
    public boolean fallbackUsed;
    public final ErrorLogger logger = new ErrorLogger();
}
