package app.ui;

/** Cumulative traffic counters (bytes received and sent) read at atMs. */
public final class Reading {
    public final long received;
    public final long sent;
    public final long atMs;

    public Reading(long received, long sent, long atMs) {
        this.received = received;
        this.sent = sent;
        this.atMs = atMs;
    }
}
