package app.ui;

import kotlin.jvm.functions.Function1;

/**
 * Abstract base implementing Function1 with no members of its own.
 */
public abstract class ApiCallbackBase implements Function1 {}
