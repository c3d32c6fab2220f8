package app.ui;

/** Thrown when the device removed from the account is this device. */
public final class DeviceRevokedException extends Exception {
    public DeviceRevokedException() {
    }
}
