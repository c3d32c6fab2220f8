package app.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Result of one connect attempt in the network history. code is what the history stores for it.
 * version orders two outcomes recorded for the same attempt: the higher one replaces the lower, so
 * a later FAIL (a health check that failed after connecting) overrides the OK.
 */
public enum Outcome {
    OK("ok", 0),
    FAIL("fail", 1);

    public static final EnumEntries ALL = EnumEntriesKt.enumEntries(values());
    public final String code;
    public final int version;

    Outcome(String code, int version) {
        this.code = code;
        this.version = version;
    }
}
