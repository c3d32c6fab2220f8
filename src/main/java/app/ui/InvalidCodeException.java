/*
 * IllegalArgumentException that carries an integer code and no message.
 */
package app.ui;

public final class InvalidCodeException extends IllegalArgumentException {
    public final int code;

    public InvalidCodeException(int code) {
        this.code = code;
    }
}
