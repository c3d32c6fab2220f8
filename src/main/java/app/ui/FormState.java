package app.ui;

/**
 * The sign-in form a StepRenderer draws a step into (SignInCallback kind 0). Nothing in the tree
 * builds that kind, so no member of it is used.
 */
public final class FormState {
}
