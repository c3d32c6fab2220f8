package app.ui;

/**
 * Abstract base implementing r.l_2 with no members of its own.
 */
public abstract class ApiCallbackBase implements r.l_2 {}
