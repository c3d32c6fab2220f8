/*
 * Immutable value made of a remaining byte count, an ends flag and a nullable date string, with
 * field-by-field equality.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class UsageLine {
    public final long leftBytes;
    public final boolean ends;
    public final String date;

    public UsageLine(long leftBytes, boolean ends, String date) {
        this.leftBytes = leftBytes;
        this.ends = ends;
        this.date = date;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // The dates are compared with Intrinsics.areEqual, so two null dates are equal.
        if (!(other instanceof UsageLine) || this.leftBytes != ((UsageLine) other).leftBytes || this.ends != ((UsageLine) other).ends || !Intrinsics.areEqual(this.date, ((UsageLine) other).date)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = Long.hashCode(this.leftBytes) * 31;
        int endsHash = Boolean.hashCode(this.ends);
        String date = this.date;
        // A null date adds 0, so the hash stays defined without a date.
        return (date == null ? 0 : date.hashCode()) + ((endsHash + result) * 31);
    }

    @Override
    public final String toString() {
        return "UsageLine(leftBytes=" + this.leftBytes + ", ends=" + this.ends + ", date=" + this.date + ")";
    }
}
