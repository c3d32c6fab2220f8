package app.ui;

/** Draws one sign-in step into the form (SignInCallback kind 0). */
public interface StepRenderer {
    void render(common.Notice notice, FormState form, String label, String detail);
}
