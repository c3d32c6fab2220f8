package app.ui;

/**
 * Kind 2 runs when the connection ring's fade ends: it clears the indicator's instant flag and
 * updates its animations, so the pulse can start.
 */
public final class ViewRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ViewRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        ConnectionIndicator indicator = (ConnectionIndicator) this.target;
        indicator.instant = false;
        indicator.updateAnimations();
    }
}
