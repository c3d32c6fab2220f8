package app.ui;

import android.widget.EditText;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Kind 0: Done on the code field. While the new password is still empty the focus moves there;
 * otherwise the submit button is clicked if it is enabled.
 */
public final class SubmitAction implements Function0 {
    public final DimmableButton submitButton;
    public final EditText codeInput;
    public final EditText newPasswordInput;
    public final int kind;

    public SubmitAction(DimmableButton submitButton, EditText codeInput, EditText newPasswordInput, int kind) {
        this.submitButton = submitButton;
        this.codeInput = codeInput;
        this.newPasswordInput = newPasswordInput;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        if (this.newPasswordInput.getText().length() == 0) {
            this.newPasswordInput.requestFocus();
        } else if (this.submitButton.isEnabled()) {
            this.submitButton.performClick();
        }
        return Unit.INSTANCE;
    }
}
