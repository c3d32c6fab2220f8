package app.core;

/** The speed samples of the last 60 s: value is the deque of SpeedSample, oldest first. */
public final class SampleWindow {
    public final Object value;

    public SampleWindow(Object value) {
        this.value = value;
    }
}
