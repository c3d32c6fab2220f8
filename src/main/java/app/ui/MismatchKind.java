/*
 * Enum with two constants, LENGTH and MISMATCH, and no fields or behavior.
 */
package app.ui;

public enum MismatchKind {
    LENGTH,
    MISMATCH
}
