/*
 * Contract for reporting background state and device and subscriber identifiers.
 */
package app.ui;

public interface DeviceInfo {
    boolean isBackgroundRunning();

    String getAndroidId();

    String getSubscriberId();
}
