package app.ui;

import android.widget.EditText;

import java.util.Map;

public final class CodeSubmitAction implements kotlin.jvm.functions.Function0 {
    public final EditText passwordField;
    public final DimmableButton submitButton;
    public final ResendTimer onVerified;
    public final EditText codeField;
    public final SignInScreen state;

    public CodeSubmitAction(SignInScreen state, DimmableButton submitButton, EditText codeField, EditText passwordField, ResendTimer onVerified) {
        this.state = state;
        this.submitButton = submitButton;
        this.codeField = codeField;
        this.passwordField = passwordField;
        this.onVerified = onVerified;
    }

    @Override
    public final Object invoke() {
        Object result;
        // While busy, the button state is left alone, but onVerified still runs either way.
        if (!this.state.busy) {

            DimmableButton button = this.submitButton;
            EditText codeField = this.codeField;
            String code = codeField.getText().toString();
            String password = this.passwordField.getText().toString();
            s.Intrinsics.checkNotNullParameter(code, "code");
            s.Intrinsics.checkNotNullParameter(password, "password");

            boolean valid = false;
            check: {
                // The code must be exactly 6 characters, each '0'..'9' (':' follows '9'), and then
                // the password must pass the token check. "123456" passes; "12345" and "12345a"
                // fail.
                if (code.length() == 6) {
                    for (int i2 = 0; i2 < code.length(); i2++) {
                        char charAt = code.charAt(i2);

                        if ('0' > charAt || charAt >= ':') {
                            break check;
                        }
                    }

                    Map cache = AccountClient.formerHosts;
                    if (EndpointHelper.isPlausibleToken(password)) {
                        valid = true;
                    }
                }
            }

            // Any invalid input disables the submit button.
            button.setEnabled(valid);
        }

        this.onVerified.run();
        result = kotlin.Unit.INSTANCE;
        return result;
    }
}
