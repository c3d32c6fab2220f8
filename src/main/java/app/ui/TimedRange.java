package app.ui;

public final class TimedRange extends BroadcastEvent {
    public final UiState source;
    public final long startMs;
    public final long endMs;

    /**
     * No ordering between startMs and endMs is checked.
     */
    public TimedRange(UiState source, long startMs, long endMs) {
        this.source = source;
        this.startMs = startMs;
        this.endMs = endMs;
    }
}
