package app.ui;

import java.io.IOException;

/**
 * Extends IOException, so handlers that catch IOException also catch this.
 */
public final class ApiException2 extends IOException {
    public ApiException2(String message) {
        super(message);
    }
}
