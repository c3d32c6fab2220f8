package model;

/** The OS info of this device, under the name DeviceIdentity uses. */
public class DeviceInfo extends platform.OsInfo {
    public DeviceInfo(Integer sdk, String arch) {
        super(sdk, arch);
    }
}
