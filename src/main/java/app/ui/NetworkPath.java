/*
 * Value pair of a long network handle and an int boot value, compared, hashed and printed by both
 * fields.
 */
package app.ui;

public final class NetworkPath {
    public final long network;
    public final int boot;

    public NetworkPath(long network, int boot) {
        this.network = network;
        this.boot = boot;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NetworkPath)) {
            return false;
        }
        NetworkPath networkPath = (NetworkPath) obj;
        if (this.network != networkPath.network) {
            return false;
        }
        return this.boot == networkPath.boot;
    }

    public final int hashCode() {
        // Computes 31 * hash(network) + boot; network 1 and boot 2 give 33.
        return Integer.hashCode(this.boot) + (Long.hashCode(this.network) * 31);
    }

    public final String toString() {
        return "Path(network=" + this.network + ", boot=" + this.boot + ")";
    }
}
