package app.ui;

/** One speed point of the last-minute chart: bytes per second down and up, at timeMs. */
public final class SpeedSample {
    public final long down;
    public final long up;
    public final long timeMs;

    public SpeedSample(long down, long up, long timeMs) {
        this.down = down;
        this.up = up;
        this.timeMs = timeMs;
    }
}
