package app.ui;

/**
 * The network the connection service runs over, with whether it wants a captive-portal sign-in.
 * A value type. Two paths are equal only when network and captive both match.
 */
public final class ServiceNetworkPath {
    public final long network;
    public final boolean captive;

    public ServiceNetworkPath(long network, boolean captive) {
        this.network = network;
        this.captive = captive;
    }
    @Override public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ServiceNetworkPath)) return false;
        ServiceNetworkPath networkPath = (ServiceNetworkPath) obj;
        if (network != networkPath.network) return false;
        if (captive != networkPath.captive) return false;
        return true;
    }
    @Override public int hashCode() {
        // The hash combines the same two fields that equals compares.
        int networkHash = Long.hashCode(network) * 31;
        return Boolean.hashCode(captive) + networkHash;
    }
    @Override public String toString() {
        return "Path(network=" + network + ", captive=" + captive + ")";
    }
}
