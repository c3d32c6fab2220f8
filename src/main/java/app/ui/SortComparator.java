/*
 * One Comparator class for several sort orders picked by kind. Each kind casts both arguments to
 * its own type, so a list of the wrong type throws ClassCastException. compareValues places null
 * before any non-null value.
 */
package app.ui;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.Map;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override // java.util.Comparator
    public final int compare(Object left, Object right) {
        switch (this.kind) {
            case 0:
                // Kinds 0 and 4 both sort TimedOutcome by at, in ascending order.
                return ComparisonsKt.compareValues(((TimedOutcome) left).at, ((TimedOutcome) right).at);
            case 1:
                return ComparisonsKt.compareValues((String) ((Pair) left).getFirst(), (String) ((Pair) right).getFirst());
            case 2:
                return ComparisonsKt.compareValues((String) ((Map.Entry) left).getKey(), (String) ((Map.Entry) right).getKey());
            case 3:
                // The arguments are swapped, so the largest usedBytes comes first.
                return ComparisonsKt.compareValues(((NetworkUsage) ((Pair) right).getSecond()).usedBytes, ((NetworkUsage) ((Pair) left).getSecond()).usedBytes);
            case 4:
                return ComparisonsKt.compareValues(((TimedOutcome) left).at, ((TimedOutcome) right).at);
            case 5:
                // Also swapped, so the newest date comes first.
                return ComparisonsKt.compareValues((LocalDate) ((Map.Entry) right).getKey(), (LocalDate) ((Map.Entry) left).getKey());
            case 6:
                return ComparisonsKt.compareValues(((ConnectionStats) left).day, ((ConnectionStats) right).day);
            default:
                return ComparisonsKt.compareValues(((ConnectionEvent) left).timestampMs, ((ConnectionEvent) right).timestampMs);
        }
    }
}
