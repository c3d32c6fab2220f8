package app.ui;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.List;

/**
 * The mirror race's attempt: attempt i asks mirror ranked[i] for its base URL, straight (no proxy,
 * no redirects), 3 s per socket operation. Any HTTP answer below 500 counts as reachable. The
 * connection is registered on the handle, so a timed-out or losing attempt is disconnected.
 */
public final class EndpointProbe implements RaceAttempt {
    public final List<String> ranked;

    /** api is AccountClient's argument; the probe goes straight to the mirror without it. */
    public EndpointProbe(List<String> ranked, ApiClient api) {
        this.ranked = ranked;
    }

    @Override
    public final boolean run(int index, CloseOnce handle) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(this.ranked.get(index)).openConnection(Proxy.NO_PROXY);
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        synchronized (handle) {
            // Already cancelled before the request started.
            if (handle.closed) return false;
            handle.closeAction = new ConnectionCanceller(connection, 0);
        }
        try {
            int code = connection.getResponseCode();
            return code > 0 && code < 500;
        } finally {
            connection.disconnect();
        }
    }
}
