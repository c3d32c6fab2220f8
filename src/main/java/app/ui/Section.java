/*
 * Six section constants; their ordinals follow declaration order.
 */
package app.ui;

public enum Section {
    SIGN_IN,
    PLAN,
    ACCOUNT,
    REMOVED,
    DEVICES,
    OTHER,
}
