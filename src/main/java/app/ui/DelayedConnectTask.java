/*
 * A task that, under the service's lock, either starts the monitor or stops it for one service
 * generation, and does nothing once the service's generation has moved on.
 */
package app.ui;

import com.talvenia.app.ConnectionService;

import java.util.concurrent.Future;

public final class DelayedConnectTask implements Runnable {
    public final ConnectionService service;
    public final int generation;
    public final boolean connect;

    public DelayedConnectTask(ConnectionService service, int generation, boolean connect) {
        this.service = service;
        this.generation = generation;
        this.connect = connect;
    }

    @Override
    public final void run() {
        ConnectionService service = this.service;
        int generation = this.generation;
        boolean connect = this.connect;
        synchronized (service) {
            if (generation != service.generation) return;
            if (connect) {
                // A monitor that is already running is kept, so a second start has no effect.
                if (service.monitorFuture != null) return;
                service.startMonitor(generation);
                return;
            }
            Future<?> future = service.monitorFuture;
            // cancel(false) lets a monitor step that is already running finish; the future and the
            // monitor state are cleared either way.
            if (future != null) future.cancel(false);
            service.monitorFuture = null;
            service.monitorState = null;
        }
    }
}
