/*
 * Turns a DayEntry's ads, trackers and malicious counts into output using three formatters, one
 * per count in that order. For example, the text form with label "Mon" and formatter results "3",
 * "1" and "0" gives "Mon 3, 1, 0".
 */
package app.ui;

import com.talvenia.app.MainActivity;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Maps a DayEntry through three formatters. Variant 0 yields a triple of the formatted amounts,
 * and any other variant yields one text line.
 */
public final class SummaryMapper implements Function1 {
    public final int variant;
    public final QuantityFormatter firstFormatter;
    public final QuantityFormatter secondFormatter;
    public final QuantityFormatter thirdFormatter;

    public SummaryMapper(QuantityFormatter firstFormatter, QuantityFormatter secondFormatter, QuantityFormatter thirdFormatter, int variant) {
        this.variant = variant;
        this.firstFormatter = firstFormatter;
        this.secondFormatter = secondFormatter;
        this.thirdFormatter = thirdFormatter;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.variant) {
            case 0:
                DayEntry day = (DayEntry) obj;
                // Both branches reject a null entry before reading its fields.
                Intrinsics.checkNotNullParameter(day, "day");
                return new kotlin.Triple(this.firstFormatter.invoke(day.ads), this.secondFormatter.invoke(day.trackers), this.thirdFormatter.invoke(day.malicious));
            default:
                DayEntry entry = (DayEntry) obj;
                // The text line is the label, a space, then the three formatted values separated
                // by comma and space.
                Intrinsics.checkNotNullParameter(entry, "it");
                return entry.label + " " + this.firstFormatter.invoke(entry.ads) + ", " + this.secondFormatter.invoke(entry.trackers) + ", " + this.thirdFormatter.invoke(entry.malicious);
        }
    }
}
