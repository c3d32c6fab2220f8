package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A sign-in screen call, picked by kind. Kind 0 goes back. Kind 1 requests a code using the screen's
 * resetFlow, and any other kind always passes true.
 */
public final class SignInCall implements Function0 {
    public final SignInScreen owner; public final int kind;
    public SignInCall(SignInScreen screen, int kind) {
        this.kind = kind; owner = screen;
    }
    @Override public Object invoke() {
        switch (kind) {
        case 0: {
            owner.handleBack();
            return Unit.INSTANCE;
        }
        case 1: {
            SignInScreen signInScreen = owner;
            // Returns the API call's result to the caller.
            return signInScreen.host.accountClient().signIn(signInScreen.chosenEmail, signInScreen.resetFlow);
        }
        default: {
            SignInScreen signInScreen = owner;
            return signInScreen.host.accountClient().signIn(signInScreen.chosenEmail, true);
        }
        }
    }
}
