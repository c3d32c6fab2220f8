/*
 * Enumerates seven action categories; declaration order fixes each constant's ordinal value.
 */
package app.ui;

public enum ActionType {
    ACCOUNT,
    LEASE,
    HELPER,
    PERMISSION,
    TUNNEL,
    VERIFY,
    OTHER
}
