package app.ui;

import s.Intrinsics;

/**
 * Value type. Equality and hash cover all four fields, and path may be null.
 */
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
        ConnectionContext connectionContext = (ConnectionContext) obj;
        if (this.generation != connectionContext.generation || this.engineEpoch != connectionContext.engineEpoch || !Intrinsics.areEqual(this.path, connectionContext.path) || this.networkEpoch != connectionContext.networkEpoch) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        int i;
        // Combined with the factor 31 in field order, matching equals.
        int hashCode = (Long.hashCode(this.engineEpoch) + (Integer.hashCode(this.generation) * 31)) * 31;
        ServiceNetworkPath path = this.path;
        if (path == null) {
            i = 0;
        } else {
            i = path.hashCode();
        }
        return Long.hashCode(this.networkEpoch) + ((hashCode + i) * 31);
    }

    public final String toString() {
        // The "Context" prefix differs from the class name.
        return "Context(generation=" + this.generation + ", engineEpoch=" + this.engineEpoch + ", path=" + this.path + ", networkEpoch=" + this.networkEpoch + ")";
    }
}
