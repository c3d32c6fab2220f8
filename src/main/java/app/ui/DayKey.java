/*
 * Value wrapper around a LocalDate that equals another DayKey exactly when their dates are equal
 * and hashes to the date's hash. That makes it usable as a per-day key in hash maps and sets.
 */
package app.ui;

import java.time.LocalDate;

import kotlin.jvm.internal.Intrinsics;

public final class DayKey {
    public final LocalDate date;

    public DayKey(LocalDate date) {
        this.date = date;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DayKey)) {
            return false;
        }
        DayKey dayKey = (DayKey) obj;
        if (!Intrinsics.areEqual(this.date, dayKey.date)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.date.hashCode();
    }

    @Override
    public final String toString() {
        String str = "On(day=" + this.date + ")";
        return str;
    }
}
