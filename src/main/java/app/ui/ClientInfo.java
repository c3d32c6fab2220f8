package app.ui;

/**
 * The settings part of the diagnostics report: chosen location ("auto" when none), ad blocking,
 * language, and whether the system manages the VPN (always-on) and with lockdown.
 */
public final class ClientInfo {
    public final String location;
    public final Boolean blockAds;
    public final String language;
    public final Boolean alwaysOn;
    public final Boolean lockdown;

    public ClientInfo(String location, Boolean blockAds, String language, Boolean alwaysOn, Boolean lockdown) {
        this.location = location;
        this.blockAds = blockAds;
        this.language = language;
        this.alwaysOn = alwaysOn;
        this.lockdown = lockdown;
    }
}
