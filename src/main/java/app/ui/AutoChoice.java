package app.ui;

/**
 * The location choice Auto (no location saved). Holds no state. INSTANCE is the shared value.
 */
public final class AutoChoice {
    public static final AutoChoice INSTANCE = new AutoChoice();
}
