/*
 * Plan variant identified only by a server name. equals and hashCode use the name alone, so
 * entries with the same name act as one key in sets and maps.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class ServerEntry implements Plan {
    public final String name;

    public ServerEntry(String name) {
        this.name = name;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ServerEntry)) {
            return false;
        }
        return Intrinsics.areEqual(this.name, ((ServerEntry) other).name);
    }

    public final int hashCode() {
        // A null name makes this throw, even though equals accepts null names.
        return this.name.hashCode();
    }

    public final String toString() {
        return "Server(name=" + this.name + ")";
    }
}
