package app.ui;

/** A connect attempt open in the reliability store: what started it and when (elapsedRealtime). */
public final class Connection {
    public final ConnectSource trigger;
    public final long startedAt;

    public Connection(ConnectSource trigger, long startedAt) {
        this.trigger = trigger;
        this.startedAt = startedAt;
    }
}
