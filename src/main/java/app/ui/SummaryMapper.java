package app.ui;

import com.talvenia.app.MainActivity;

/**
 * Maps a SummaryRow through three formatters. Variant 0 yields a triple of the formatted amounts,
 * and any other variant yields one text line.
 */
public final class SummaryMapper implements r.l_2 {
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
    public final Object b(Object obj) {
        switch (this.variant) {
            case 0:
                Logger logger = MainActivity.serverCache;
                SummaryRow summaryRow = (SummaryRow) obj;
                s.f_2.e(summaryRow, "day");
                return new h.e_2(this.firstFormatter.b(summaryRow.firstAmount), this.secondFormatter.b(summaryRow.secondAmount), this.thirdFormatter.b(summaryRow.thirdAmount));
            default:
                Logger logger2 = MainActivity.serverCache;
                SummaryRow summaryRow2 = (SummaryRow) obj;
                s.f_2.e(summaryRow2, "it");
                // The line reads as the label, a space, then the three formatted amounts separated
                // by ", ".
                return summaryRow2.label + " " + this.firstFormatter.b(summaryRow2.firstAmount) + ", " + this.secondFormatter.b(summaryRow2.secondAmount) + ", " + this.thirdFormatter.b(summaryRow2.thirdAmount);
        }
    }
}
