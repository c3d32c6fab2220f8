/*
 * Wraps an HTTP connection in a no-argument callback that disconnects it when invoked, so a caller
 * can cut off an in-flight request. Every mode value takes the same action, and the callback
 * returns Unit.
 */
package app.ui;

import java.net.HttpURLConnection;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Disconnects the wrapped HTTP connection. */
public final class ConnectionCanceller implements Function0 {
    public final int mode;
    public final HttpURLConnection connection;

    public ConnectionCanceller(HttpURLConnection connection, int mode) {
        this.mode = mode;
        this.connection = connection;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                this.connection.disconnect();
                break;
            case 1:
                this.connection.disconnect();
                break;
            default:
                this.connection.disconnect();
                break;
        }
        return Unit.INSTANCE;
    }
}
