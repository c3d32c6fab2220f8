/*
 * Re-checks the sign-in code form each time it is invoked. While the screen is not busy, it
 * enables the submit button only for a six-digit code together with a plausible password, and it
 * then always runs the resend timer.
 */
package app.ui;

import android.widget.EditText;

import java.util.Map;
import kotlin.jvm.internal.Intrinsics;

public final class CodeSubmitAction implements kotlin.jvm.functions.Function0 {
    public final EditText passwordField;
    public final DimmableButton submitButton;
    public final ResendTimer resendTimer;
    public final EditText codeField;
    public final SignInScreen screen;

    public CodeSubmitAction(SignInScreen screen, DimmableButton submitButton, EditText codeField, EditText passwordField, ResendTimer resendTimer) {
        this.screen = screen;
        this.submitButton = submitButton;
        this.codeField = codeField;
        this.passwordField = passwordField;
        this.resendTimer = resendTimer;
    }

    @Override
    public final Object invoke() {
        // While busy, the button state is left alone, but the resend timer still runs either way.
        if (!this.screen.busy) {

            DimmableButton button = this.submitButton;
            EditText codeField = this.codeField;
            String code = codeField.getText().toString();
            String password = this.passwordField.getText().toString();
            Intrinsics.checkNotNullParameter(code, "code");
            Intrinsics.checkNotNullParameter(password, "password");

            // valid stays false unless every check passes; breaking out of the labelled block
            // skips the remaining checks.
            boolean valid = false;
            check: {
                // The code must be exactly six characters, each from '0' to '9', where ':' is the
                // character after '9'; for example, 12345a fails at its last character.
                if (code.length() == 6) {
                    for (int i = 0; i < code.length(); i++) {
                        char digit = code.charAt(i);

                        if ('0' > digit || digit >= ':') {
                            break check;
                        }
                    }

                    Map formerHosts = AccountClient.formerHosts;
                    // The password is judged by EndpointHelper.isPlausibleToken, which is checked
                    // only after the code passes.
                    if (EndpointHelper.isPlausibleToken(password)) {
                        valid = true;
                    }
                }
            }

            button.setEnabled(valid);
        }

        this.resendTimer.run();
        return kotlin.Unit.INSTANCE;
    }
}
