package app.ui;

import com.talvenia.app.ConnectionService;

/**
 * A job of the connection service scheduled for one generation; it does nothing once the
 * generation has moved on. Its one kind (6) is the reconnect NetworkWatcher schedules when a
 * network comes back: a connect waiting for its retry runs now.
 */
public final class ServiceRunnable implements Runnable {
    public final ConnectionService service;
    public final int generation;

    public ServiceRunnable(ConnectionService service, int generation, int kind) {
        this.service = service;
        this.generation = generation;
    }

    @Override
    public final void run() {
        ConnectionService service = this.service;
        synchronized (service) {
            if (this.generation != service.generation || !service.active) {
                return;
            }
            // The reconnect is no longer pending, so the next network after a loss schedules anew.
            service.nextReconnectAt = 0L;
            service.reconnectFuture = null;
            service.retry(this.generation);
        }
    }
}
