/*
 * Value holder pairing a map of values with a measuredAt timestamp; equality, hashing and text
 * form use both fields.
 */
package app.ui;

import java.util.LinkedHashMap;

public final class LatencySnapshot {
    /**
     * The map itself stays mutable, and changing it after the snapshot is used as a hash key
     * changes its hashCode.
     */
    public final LinkedHashMap values;
    public final long measuredAt;

    public LatencySnapshot(LinkedHashMap values, long measuredAt) {
        this.values = values;
        this.measuredAt = measuredAt;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LatencySnapshot)) {
            return false;
        }
        LatencySnapshot other = (LatencySnapshot) obj;
        // Map equality ignores insertion order, so two snapshots with the same entries added in
        // different orders are equal.
        return this.values.equals(other.values) && this.measuredAt == other.measuredAt;
    }

    public final int hashCode() {
        return Long.hashCode(this.measuredAt) + (this.values.hashCode() * 31);
    }

    public final String toString() {
        return "Snapshot(values=" + this.values + ", measuredAt=" + this.measuredAt + ")";
    }
}
