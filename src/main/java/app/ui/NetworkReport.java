package app.ui;

/**
 * The current network for the diagnostics report: its type, whether it has internet, whether a
 * captive portal was detected, and whether it has IPv6.
 */
public final class NetworkReport {
    public final NetworkType type;
    public final boolean online;
    public final boolean captivePortal;
    public final boolean ipv6;

    public NetworkReport(NetworkType type, boolean online, boolean captivePortal, boolean ipv6) {
        this.type = type;
        this.online = online;
        this.captivePortal = captivePortal;
        this.ipv6 = ipv6;
    }
}
