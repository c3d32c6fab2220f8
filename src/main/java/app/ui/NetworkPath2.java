package app.ui;

/**
 * A value type. Two paths are equal only when network and captive both match.
 */
public final class NetworkPath2 {
    public final long network;
    public final boolean captive;

    public NetworkPath2(long network, boolean captive) {
        this.network = network;
        this.captive = captive;
    }
    @Override public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof NetworkPath2)) return false;
        NetworkPath2 networkPath = (NetworkPath2) obj;
        if (network != networkPath.network) return false;
        if (captive != networkPath.captive) return false;
        return true;
    }
    @Override public int hashCode() {
        // The hash combines the same two fields that equals compares.
        int i = Long.hashCode(network) * 31;
        return Boolean.hashCode(captive) + i;
    }
    @Override public String toString() {
        return "Path(network=" + network + ", captive=" + captive + ")";
    }
}
