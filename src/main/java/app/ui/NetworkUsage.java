/*
 * An immutable pair of a byte count and a string-keyed map of PlaceResult values, with value
 * equality over both fields.
 */
package app.ui;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkUsage {
    public final long usedBytes;
    public final Map<String, PlaceResult> places;

    public NetworkUsage(long usedBytes, Map<String, PlaceResult> places) {
        this.usedBytes = usedBytes;
        this.places = places;
    }
    @Override public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof NetworkUsage)) return false;
        NetworkUsage networkUsage = (NetworkUsage) obj;
        if (usedBytes != networkUsage.usedBytes) return false;
        if (!Intrinsics.areEqual(places, networkUsage.places)) return false;
        return true;
    }
    @Override public int hashCode() {
        // The hash is 31 × Long.hashCode(usedBytes) + places.hashCode(), matching equals, which
        // compares usedBytes exactly and places by map equality.
        int usedHash = Long.hashCode(usedBytes) * 31;
        return places.hashCode() + usedHash;
    }
    @Override public String toString() {
        return "Network(used=" + usedBytes + ", places=" + places + ")";
    }
}
