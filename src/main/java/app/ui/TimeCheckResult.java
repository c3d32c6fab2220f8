/*
 * Four outcomes of a time check, in ordinal order: INVALID, CLOCK, EXPIRED, OLDER.
 */
package app.ui;

public enum TimeCheckResult {
    INVALID,
    CLOCK,
    EXPIRED,
    OLDER;
}
