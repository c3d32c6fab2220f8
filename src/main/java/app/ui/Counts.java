/*
 * Immutable value that holds three long tallies, with componentwise addition and field-by-field
 * equality.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class Counts {
    public final long ads;
    public final long malicious;
    public final long trackers;

    public Counts(long ads, long malicious, long trackers) {
        this.ads = ads;
        this.malicious = malicious;
        this.trackers = trackers;
    }

    /**
     * Returns a new Counts and leaves both operands unchanged. Each sum uses long arithmetic, so
     * it wraps on overflow instead of failing. Example: (1, 2, 3) plus (4, 5, 6) gives (5, 7, 9).
     */
    public final Counts plus(Counts other) {
        Intrinsics.checkNotNullParameter(other, "other");
        return new Counts(this.ads + other.ads, this.malicious + other.malicious, this.trackers + other.trackers);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Counts) || this.ads != ((Counts) other).ads || this.malicious != ((Counts) other).malicious || this.trackers != ((Counts) other).trackers) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines ads, then malicious, then trackers with the multiplier 31, so values that are
        // equal hash alike.
        return Long.hashCode(this.trackers) + ((Long.hashCode(this.malicious) + (Long.hashCode(this.ads) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Counts(ads=" + this.ads + ", malicious=" + this.malicious + ", trackers=" + this.trackers + ")";
    }
}
