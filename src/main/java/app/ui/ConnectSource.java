/*
 * Enum with two constants, USER and AUTO, and no fields.
 */
package app.ui;

public enum ConnectSource {
    USER,
    AUTO;

    private ConnectSource() {
    }
}
