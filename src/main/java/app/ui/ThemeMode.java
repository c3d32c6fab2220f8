package app.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * The appearance setting. The settings dialog lists entries in this order (system, light, dark),
 * so the order must not change.
 */
public enum ThemeMode {
    SYSTEM,
    LIGHT,
    DARK;

    public static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
