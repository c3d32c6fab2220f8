package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The kind value picks the action. Kind 16 counts a give-up on a day's ConnectionStats. Kinds 18
 * to 22 are LogSanitizer's tests on a matched text (UUID, MAC, dotted IPv4, colon-separated hex,
 * long base64-like run): TRUE drops the value. Kind 26 runs a Runnable off the main thread. Kind 27
 * is the filterNotNull test of LocationParser's sequence: TRUE for a null element, which is left
 * out.
 */
public final class ActionFunction implements Function1 {
    public final int kind;

    public ActionFunction(int kind) {
        this.kind = kind;
    }

    /** StateHolder.background: hands the runnable to this function (kind 26). */
    public final void execute(Runnable runnable) {
        invoke(runnable);
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 16: {
                ConnectionStats stats = (ConnectionStats) obj;
                stats.gaveUp++;
                return Unit.INSTANCE;
            }
            case 22: {
                // A long run without digits (an error name) is kept; a token mixes letters and digits.
                String text = (String) obj;
                return Boolean.valueOf(text.matches(".*[A-Za-z].*") && text.matches(".*[0-9].*"));
            }
            case 26:
                ApiClient.CACHED_EXECUTOR.execute((Runnable) obj);
                return Unit.INSTANCE;
            case 27:
                return Boolean.valueOf(obj == null);
            default:
                // Kinds 18 to 21: a UUID, MAC, IPv4 or colon-hex match is always dropped.
                return Boolean.TRUE;
        }
    }
}
