package app.ui;

/** What a failed account fetch does to the screen (ServiceTask3). */
public enum FailureAction {
    REMOVED,
    SIGN_IN,
    QUIET
}
