/*
 * Runs a stored cancel action at most once after closing: under the lock, the first close() marks
 * the object closed and takes the action, then runs it outside the lock.
 */
package app.ui;

public final class CloseOnce {
    public boolean closed;
    public ConnectionCanceller closeAction;

    public final void close() {
        ConnectionCanceller action;
        synchronized (this) {
            if (this.closed) {
                action = null;
            } else {
                this.closed = true;
                action = this.closeAction;
                this.closeAction = null;
            }
        }
        if (action != null) {
            try {
                // Any exception from the action is swallowed, so close() never throws from it.
                action.invoke();
            } catch (Exception unused) {
            }
        }
    }
}
