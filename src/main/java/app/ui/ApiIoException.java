/*
 * An IOException subtype that carries only a message string.
 */
package app.ui;

import java.io.IOException;

public final class ApiIoException extends IOException {
    public ApiIoException(String message) {
        super(message);
    }
}
