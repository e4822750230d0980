package app.ui;

/** A payment session waiting for its result string. */
public final class SessionHolder2 {
    public final SessionInfo info = new SessionInfo();
    public String result;
}
