package app.ui;

public final class TimedRange extends UpdateState {
    public final UpdateInfo source;
    public final long startMs;
    public final long endMs;

    /**
     * No ordering between startMs and endMs is checked.
     */
    public TimedRange(UpdateInfo source, long startMs, long endMs) {
        this.source = source;
        this.startMs = startMs;
        this.endMs = endMs;
    }
}
