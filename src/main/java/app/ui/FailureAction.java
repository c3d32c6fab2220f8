package app.ui;

/** What a failed account fetch does to the screen (SessionDataTask). */
public enum FailureAction {
    REMOVED,
    SIGN_IN,
    QUIET
}
