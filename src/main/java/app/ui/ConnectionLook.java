package app.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * How the connection is drawn by the widget and the tile. Declaration order fixes the ordinals
 * that VpnUtils.buildStatus relies on.
 */
public enum ConnectionLook {
    CONNECTED,
    CONNECTING,
    DISCONNECTED;

    public static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
