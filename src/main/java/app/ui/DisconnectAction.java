/*
 * Three fixed constants naming disconnect choices; no fields or behaviour.
 */
package app.ui;

public enum DisconnectAction {
    DISCONNECT,
    SETTINGS_OR_DISCONNECT,
    SETTINGS_ONLY
}
