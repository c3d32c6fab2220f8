/*
 * Enum with four constants naming tile actions; it carries no fields or behavior.
 */
package app.ui;

public enum TileAction {
    CONNECT,
    DISCONNECT,
    OPEN_APP,
    DISCONNECT_IN_APP,
}
