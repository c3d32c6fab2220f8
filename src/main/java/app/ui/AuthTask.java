/*
 * Wraps one of two sign-in actions as a no-argument callback and picks the action by mode. Mode 0
 * posts the screen's chosen email and the password to the login path, saves the response as the
 * session, then returns the activity's account-info fetch. Other modes pass the email to the
 * account client's signIn with false. Any throwable from either path leaves invoke unchanged
 * through sneakyThrow, so checked exceptions escape without being wrapped.
 */
package app.ui;

import com.talvenia.app.MainActivity;

import org.json.JSONObject;

import host.HostRef;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/** Mode 0 logs in with the screen's email and the password; otherwise starts sign-in for the given email. */
public final class AuthTask implements Function0 {
    public final int mode;
    public final SignInScreen screen;
    /** The password in mode 0, the email otherwise. */
    public final String input;

    public AuthTask(SignInScreen screen, String input, int mode) {
        this.mode = mode;
        this.screen = screen;
        this.input = input;
    }

    @Override
    public final Object invoke() {
        try {
            int mode = this.mode;
            String input = this.input;
            SignInScreen signInScreen = this.screen;
            switch (mode) {
                case 0: {
                    HostRef host = signInScreen.host;
                    AccountClient client = host.accountClient();
                    String email = signInScreen.chosenEmail;
                    Intrinsics.checkNotNullParameter(email, "email");
                    Intrinsics.checkNotNullParameter(input, "password");
                    // One normalized base URL goes to both the request and saveSession, so the
                    // session is saved against the same address the login was sent to.
                    String baseUrl = EndpointHelper.normalizeServiceUrl("https://203.0.113.10");
                    client.saveSession(baseUrl, client.request("/auth/login", "POST", new JSONObject().put("email", email).put("password", input), baseUrl));
                    // host.activity is cast to MainActivity only after the session is saved, so a
                    // failing cast leaves the new session stored.
                    MainActivity activity = (MainActivity) host.activity;
                    return activity.fetchAccountInfo();
                }
                default: {
                    AccountClient client = signInScreen.host.accountClient();
                    return client.signIn(input, false);
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow always throws, so this throw is never reached at runtime; it only lets
            // the compiler see that the branch ends.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable, checked ones included, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
