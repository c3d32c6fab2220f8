package app.ui;

/**
 * An immutable holder for a code, a timestamp and a label.
 */
public final class TimestampedItem {
    public final int code;
    public final long timestampMs;
    public final String label;

    public TimestampedItem(int code, long timestampMs, String label) {
        this.code = code;
        this.label = label;
        this.timestampMs = timestampMs;
    }
}
