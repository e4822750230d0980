package app.ui;

/** Connection state of the device-id service (0 until the SDK code sets it). */
public abstract class DeviceIdHelper {
    public static int state;
}
