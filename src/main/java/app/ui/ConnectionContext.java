/*
 * Immutable snapshot of a generation counter, an engine epoch, a network path and a network epoch.
 * Two snapshots are equal only when all four values match, so one can be compared with another to
 * tell whether anything changed.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class ConnectionContext {
    public final long engineEpoch;
    public final int generation;
    public final ServiceNetworkPath path;
    public final long networkEpoch;

    public ConnectionContext(int generation, long engineEpoch, ServiceNetworkPath path, long networkEpoch) {
        this.generation = generation;
        this.engineEpoch = engineEpoch;
        this.path = path;
        this.networkEpoch = networkEpoch;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConnectionContext)) {
            return false;
        }
        ConnectionContext other = (ConnectionContext) obj;
        // path is compared with a null-tolerant equals, so two contexts that both have a null path
        // can still be equal; the other three fields are plain primitive comparisons.
        if (this.generation != other.generation || this.engineEpoch != other.engineEpoch || !Intrinsics.areEqual(this.path, other.path) || this.networkEpoch != other.networkEpoch) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        int pathHash;
        // Folds the fields with the usual 31 multiplier in the order generation, engineEpoch,
        // path, networkEpoch. A null path adds 0, so equal contexts always hash alike.
        int hashCode = (Long.hashCode(this.engineEpoch) + (Integer.hashCode(this.generation) * 31)) * 31;
        ServiceNetworkPath path = this.path;
        if (path == null) {
            pathHash = 0;
        } else {
            pathHash = path.hashCode();
        }
        return Long.hashCode(this.networkEpoch) + ((hashCode + pathHash) * 31);
    }

    public final String toString() {
        return "Context(generation=" + this.generation + ", engineEpoch=" + this.engineEpoch + ", path=" + this.path + ", networkEpoch=" + this.networkEpoch + ")";
    }
}
