package app.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Outcome of one tunnel health probe. value is the "status" text of the engine's probe JSON; the
 * same text is logged (label) and stored as the last health error (status). needsRecovery asks
 * for a probe of the other endpoint; ambiguous means the other endpoint's probe decides.
 */
public enum ProbeStatus {
    OK("ok", false, false),
    QUALITY_DEGRADED("quality_degraded", true, true),
    TIMEOUT("timeout", true, true),
    // Any status text the app does not know.
    INVALID("invalid", false, false);

    public static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
    public final String value;
    public final String label;
    public final String status;
    public final boolean needsRecovery;
    public final boolean ambiguous;

    ProbeStatus(String value, boolean needsRecovery, boolean ambiguous) {
        this.value = value;
        this.label = value;
        this.status = value;
        this.needsRecovery = needsRecovery;
        this.ambiguous = ambiguous;
    }
}
