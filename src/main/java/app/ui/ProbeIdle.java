package app.ui;

/** The update holder's state while nothing is downloading. */
public final class ProbeIdle extends ProbeState {
    public static final ProbeIdle INSTANCE = new ProbeIdle();
}
