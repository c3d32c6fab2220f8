package app.ui;

import kotlin.jvm.internal.Intrinsics;

/**
 * Value type. Equality and hash cover all four fields, and path may be null.
 */
public final class ConnectionContext {
    public final long engineEpoch;
    public final int generation;
    public final NetworkPath2 path;
    public final long networkEpoch;

    public ConnectionContext(int generation, long engineEpoch, NetworkPath2 networkPath2, long networkEpoch) {
        this.generation = generation;
        this.engineEpoch = engineEpoch;
        this.path = networkPath2;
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
        NetworkPath2 networkPath2 = this.path;
        if (networkPath2 == null) {
            i = 0;
        } else {
            i = networkPath2.hashCode();
        }
        return Long.hashCode(this.networkEpoch) + ((hashCode + i) * 31);
    }

    public final String toString() {
        // The "Context" prefix differs from the class name.
        return "Context(generation=" + this.generation + ", engineEpoch=" + this.engineEpoch + ", path=" + this.path + ", networkEpoch=" + this.networkEpoch + ")";
    }
}
