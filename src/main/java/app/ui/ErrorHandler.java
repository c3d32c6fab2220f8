/*
 * Single-argument callback that receives an Exception from a sign-in action and updates the
 * screen. It does nothing once the screen is finished. A DeviceRevokedException runs
 * checkDeviceRemoved before the welcome step is shown. Any other error puts the saved label back
 * on the button, shows the message from VpnUtils as an error notice and clears the busy state.
 */
package app.ui;

import common.Notice;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Error callback for the sign-in screen: a revoked device goes back to the
 * welcome step, any other error restores the button text and shows the message.
 */
public final class ErrorHandler implements Function1 {
    public final int mode;
    public final SignInScreen screen;
    public final DimmableButton button;
    public final String buttonLabel;

    public ErrorHandler(SignInScreen screen, DimmableButton button, String buttonLabel, int mode) {
        this.mode = mode;
        this.screen = screen;
        this.button = button;
        this.buttonLabel = buttonLabel;
    }

    @Override
    public final Object invoke(Object obj) {
        // The cast runs first, so a non-Exception argument fails with ClassCastException before
        // the null check.
        Exception error = (Exception) obj;
        Intrinsics.checkNotNullParameter(error, "error");
        SignInScreen signInScreen = this.screen;
        // The finished check keeps an error that arrives late from changing a screen that has
        // already completed.
        if (!signInScreen.finished) {
            if (error instanceof DeviceRevokedException) {
                signInScreen.checkDeviceRemoved();
                signInScreen.showStep(AuthStep.WELCOME, null);
            } else {
                DimmableButton button = this.button;
                String label = this.buttonLabel;
                button.setText(label);
                String errorMessage = VpnUtils.errorMessage(signInScreen.activity, error);
                signInScreen.updateMessage(new Notice(NoticeLevel.ERROR, errorMessage, 7), true);
                signInScreen.clearBusy();
            }
        }
        return Unit.INSTANCE;
    }
}
