/*
 * Enum of three constants in ordinal order: NONE, OPTIONAL and REQUIRED.
 */
package app.ui;

public enum RequirementLevel {
    NONE,
    OPTIONAL,
    REQUIRED;

    private RequirementLevel() {
    }
}
