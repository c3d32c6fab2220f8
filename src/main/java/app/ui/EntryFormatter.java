package app.ui;

import java.time.LocalDate;
import java.util.Map;
import kotlin.jvm.functions.Function1;

/**
 * joinToString transform of kind 8: one day of protection counts as "date ads malicious trackers",
 * the form ProtectionStats.parseDailyCounts reads back.
 */
public final class EntryFormatter implements Function1 {
    public final int kind;

    public EntryFormatter(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        Map.Entry entry = (Map.Entry) obj;
        LocalDate day = (LocalDate) entry.getKey();
        Counts counts = (Counts) entry.getValue();
        return day + " " + counts.ads + " " + counts.malicious + " " + counts.trackers;
    }
}
