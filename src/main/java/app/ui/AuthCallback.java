/*
 * Routes the outcome of each sign-in step back into a SignInScreen, and kind picks what happens
 * when the callback is invoked. Kinds 0 and 1 only run the screen's pendingJob. Kind 2 handles a
 * failed request. Kind 3 moves to the code step. Kind 4 completes sign-in with a JSON response.
 * Any other kind stores the trimmed typed text and then runs pendingJob.
 */
package app.ui;

import android.os.SystemClock;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import common.Notice;
import kotlin.text.StringsKt;

public final class AuthCallback implements Function1 {

    public final int kind;
    public final SignInScreen owner;

    public AuthCallback(SignInScreen screen, int kind) {
        this.owner = screen;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                this.owner.pendingJob.invoke();
                return Unit.INSTANCE;
            case 1:
                this.owner.pendingJob.invoke();
                return Unit.INSTANCE;
            case 2: {
                Exception e = (Exception) obj;
                SignInScreen screen = this.owner;
                // A CODE_TOO_SOON server error starts a 60-second resend wait on the
                // elapsed-realtime clock, and it does so even if the screen has already finished.
                if ((e instanceof ServerException) && Intrinsics.areEqual(((ServerException) e).errorName, "CODE_TOO_SOON")) {
                    screen.resendDeadline = SystemClock.elapsedRealtime() + 60000;
                }
                if (!screen.finished) {
                    // A revoked device does not show an error line; the user is sent back to the
                    // welcome step instead.
                    if (!(e instanceof DeviceRevokedException)) {
                        screen.updateMessage(new Notice((Object) NoticeLevel.ERROR, (Object) VpnUtils.errorMessage(screen.activity, e), 7), true);
                        screen.clearBusy();
                    } else {
                        screen.checkDeviceRemoved();
                        screen.showStep(AuthStep.WELCOME, null);
                    }
                }
                return Unit.INSTANCE;
            }
            case 3: {
                SignInScreen screen = this.owner;
                if (!screen.finished) {
                    screen.resetFlow = true;
                    screen.newAccount = false;
                    // Entering the code step starts the same resend wait: with elapsedRealtime at
                    // 1000000, resendDeadline becomes 1060000.
                    screen.resendDeadline = SystemClock.elapsedRealtime() + 60000;
                    screen.showStep(AuthStep.CODE, null);
                }
                return Unit.INSTANCE;
            }
            case 4:
                this.owner.completeSignIn(null, (JSONObject) obj);
                return Unit.INSTANCE;
            default: {
                SignInScreen screen = this.owner;
                screen.typedText = StringsKt.trim((String) obj).toString();
                screen.pendingJob.invoke();
                return Unit.INSTANCE;
            }
        }
    }
}
