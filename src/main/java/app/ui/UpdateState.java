package app.ui;

/**
 * Base type for the app update's download states; StateHolder starts every instance at
 * UpdateIdle.INSTANCE.
 */
public abstract class UpdateState {
}
