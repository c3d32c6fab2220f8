package app.ui;

/** Sign-in flow steps. */
public enum AuthStep {
    /**
     * Declaration order sets the ordinals, so reordering changes them.
     */
    WELCOME,
    EMAIL,
    PASSWORD,
    CODE,
}
