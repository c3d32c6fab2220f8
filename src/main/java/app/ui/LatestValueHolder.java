/*
 * Holds a NetworkPath and a timestamp epoch under the object's lock, exposed as a Round snapshot
 * or checked against a given Round.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class LatestValueHolder {
    public Object value;
    public boolean flag;
    public long timestamp;

    public LatestValueHolder(MapSpot value, boolean flag, long timestamp) {
        this.value = value;
        this.flag = flag;
        this.timestamp = timestamp;
    }

    public LatestValueHolder() {
    }

    /**
     * True only when the epochs match and round.path equals both the stored value and the given
     * path.
     */
    public synchronized boolean matches(Round round, NetworkPath path) {
        return round.epoch == this.timestamp && Intrinsics.areEqual(round.path, (NetworkPath) value) && Intrinsics.areEqual(round.path, path);
    }

    public synchronized Round snapshot() {
        NetworkPath value = (NetworkPath) this.value;
        // With no stored path, there is no snapshot.
        if (value == null) {
            return null;
        }
        return new Round(this.timestamp, value);
    }
}
