package app.ui;

/** The update holder's state while nothing is downloading. */
public final class UpdateIdle extends UpdateState {
    public static final UpdateIdle INSTANCE = new UpdateIdle();
}
