package app.ui;

/**
 * Holds no state. INSTANCE is the shared value.
 */
public final class Singleton {
    public static final Singleton INSTANCE = new Singleton();
}
