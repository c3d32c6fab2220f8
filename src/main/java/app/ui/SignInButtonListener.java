/*
 * One click handler for several sign-in buttons, with action choosing the effect on the shared
 * SignInScreen. Actions 0 to 3 all return to the email step. Action 0 flips createFlow while the
 * screen is not busy, and 1 and 2 set createFlow to false and true. Action 3, while not busy,
 * restores chosenEmail as the typed text and clears resetFlow, newAccount and resendDeadline. Any
 * other action calls handleBack.
 */
package app.ui;

import android.view.View;

public final class SignInButtonListener implements View.OnClickListener {
    public final int action;
    public final SignInScreen screen;

    public SignInButtonListener(SignInScreen screen, int action) {
        this.action = action;
        this.screen = screen;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                if (!this.screen.busy) {
                    this.screen.createFlow = !this.screen.createFlow;
                    this.screen.showStep(AuthStep.EMAIL, null);
                    return;
                }
                return;
            case 1:
                this.screen.createFlow = false;
                this.screen.showStep(AuthStep.EMAIL, null);
                return;
            case 2:
                this.screen.createFlow = true;
                this.screen.showStep(AuthStep.EMAIL, null);
                return;
            case 3:
                if (!this.screen.busy) {
                    SignInScreen signInScreen = this.screen;
                    signInScreen.typedText = signInScreen.chosenEmail;
                    this.screen.resetFlow = false;
                    this.screen.newAccount = false;
                    this.screen.resendDeadline = 0L;
                    this.screen.showStep(AuthStep.EMAIL, null);
                    return;
                }
                return;
            default:
                this.screen.handleBack();
                return;
        }
    }
}
