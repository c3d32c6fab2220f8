package app.ui;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public enum ErrorCategory {
    LEASE,
    ENGINE,
    HEALTH,
    MOVE,
    LOCATION_DOWN,
    NETWORK,
    REVOKED,
    REFUSED,
    OTHER;

    ErrorCategory() {
    }

    /**
     * Returns the key used for this value in the stats maps.
     *
     * @return the lower-case variant of {@link Enum#name}
     */
    public final String key() {
        // Locale.ROOT keeps keys the same on every device; LOCATION_DOWN is always location_down,
        // even under a Turkish locale.
        String lowerCase = name().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        return lowerCase;
    }
}
