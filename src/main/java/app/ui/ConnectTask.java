/*
 * Runnable that stores a mode, session id and profile name when it is built, and passes them to
 * ConnectionService.connect only when run() is called, on whatever thread runs it.
 */
package app.ui;

import com.talvenia.app.ConnectionService;

public final class ConnectTask implements Runnable {
    public final ConnectionService service;
    public final String profileName;
    public final int mode;
    public final long sessionId;

    public ConnectTask(ConnectionService service, String profileName, int mode, long sessionId) {
        this.service = service;
        this.profileName = profileName;
        this.mode = mode;
        this.sessionId = sessionId;
    }

    @Override
    public final void run() {
        // The arguments go in mode, session id, profile name order, which differs from the
        // constructor's order.
        this.service.connect(this.mode, this.sessionId, this.profileName);
    }
}
