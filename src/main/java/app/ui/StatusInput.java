package app.ui;

/**
 * Everything the widget and tile decision needs, read at one moment (VpnHelper.snapshot). location
 * is the live location (connected or connecting, "" when none); fallbackLocation is the stored
 * choice (null for Auto). confirmDisconnect and settingsOnly are the always-on and lockdown
 * switches: a disconnect then goes through the app.
 */
public final class StatusInput {
    public final String status;
    public final boolean signedIn;
    public final boolean vpnAllowed;
    public final boolean confirmDisconnect;
    public final boolean settingsOnly;
    public final String location;
    public final String fallbackLocation;

    public StatusInput(String status, boolean signedIn, boolean vpnAllowed, boolean alwaysOn, boolean lockdown,
            String liveLocation, String chosenLocation) {
        this.status = status;
        this.signedIn = signedIn;
        this.vpnAllowed = vpnAllowed;
        this.confirmDisconnect = alwaysOn;
        this.settingsOnly = lockdown;
        this.location = liveLocation;
        this.fallbackLocation = chosenLocation;
    }
}
