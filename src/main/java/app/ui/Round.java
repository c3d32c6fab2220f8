/*
 * Immutable pairing of an epoch number with a non-null NetworkPath, compared by both values.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class Round {
    public final long epoch;
    public final NetworkPath path;

    public Round(long epoch, NetworkPath path) {
        Intrinsics.checkNotNullParameter(path, "path");
        this.epoch = epoch;
        this.path = path;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Round) || this.epoch != ((Round) other).epoch || !Intrinsics.areEqual(this.path, ((Round) other).path)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines epoch, then path, with the multiplier 31, in step with equals.
        return this.path.hashCode() + (Long.hashCode(this.epoch) * 31);
    }

    @Override
    public final String toString() {
        return "Round(epoch=" + this.epoch + ", path=" + this.path + ")";
    }
}
