/*
 * Three connection quality grades, GOOD, FAIR and SLOW, in that ordinal order.
 */
package app.ui;

public enum ConnectionQuality {
    GOOD,
    FAIR,
    SLOW
}
