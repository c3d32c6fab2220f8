package app.ui;

/**
 * The current network for the diagnostics report: its type, whether it has internet, whether a
 * captive portal was detected, and whether it has IPv6.
 */
public final class NetworkReport {
    public final NetworkType first;
    public final boolean second;
    public final boolean third;
    public final boolean fourth;

    public NetworkReport(NetworkType type, boolean online, boolean captivePortal, boolean ipv6) {
        this.first = type;
        this.second = online;
        this.third = captivePortal;
        this.fourth = ipv6;
    }
}
