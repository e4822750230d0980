/*
 * Sharing access state: reference time, expiry text and unlock flags.
 */
package app.ui;

public final class ShareStatus {
    public long referenceTime;
    public String expiryText;
    public boolean hasAccess;
    public boolean unlockedForever;
}
