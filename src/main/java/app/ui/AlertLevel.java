/*
 * Three alert severities, declared in order: normal, warning, danger.
 */
package app.ui;

public enum AlertLevel {
    NORMAL,
    WARNING,
    DANGER;

    private AlertLevel() {
    }
}
