/*
 * Carries any Throwable as the cause of a checked IOException.
 */
package app.ui;

import java.io.IOException;

public final class WrappedIoException extends IOException {
    public WrappedIoException(Throwable th) {
        super(th);
    }
}
