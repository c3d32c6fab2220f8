package app.ui;

/**
 * Base type for probe states; StateHolder starts every instance at ProbeIdle.INSTANCE.
 */
public abstract class ProbeState {
}
