/*
 * Two-level rank with PRIMARY declared first, so its ordinal is 0 and compareTo sorts it ahead of
 * SECONDARY.
 */
package app.ui;

public enum Tier {
    PRIMARY,
    SECONDARY
}
