package app.ui;

/**
 * One attempt of EndpointHelper.race: tries candidate index and tells whether it succeeded. The
 * attempt registers on handle how to abort it; race closes the handle of an attempt that timed out
 * or lost.
 */
public interface RaceAttempt {
    boolean run(int index, CloseOnce handle) throws Exception;
}
