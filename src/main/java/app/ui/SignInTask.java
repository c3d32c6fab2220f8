package app.ui;

import org.json.JSONObject;

import host.HostRef;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Kind 1 (the only kind used) verifies the emailed code for the screen's email, sets password as
 * the account's password (in the reset flow, as its new password) and saves the session. The
 * reply, with account and newAccount, goes to FlaggedActionHandler kind 1.
 */
public final class SignInTask implements Function0 {
    public final SignInScreen screen;
    public final String code;
    public final String password;
    public final int kind;

    public SignInTask(SignInScreen screen, String code, String password, int kind) {
        this.screen = screen;
        this.code = code;
        this.password = password;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        // Checked exceptions from the client leave invoke unchanged through sneakyThrow, because
        // invoke declares none.
        try {
            SignInScreen screen = this.screen;
            HostRef host = screen.host;
            AccountClient client = host.accountClient();
            String email = screen.chosenEmail;
            Intrinsics.checkNotNullParameter(email, "email");
            // The same base as the code request (AccountClient.signIn), and the session is saved
            // against it.
            String baseUrl = EndpointHelper.normalizeServiceUrl("https://203.0.113.20");
            JSONObject body = new JSONObject().put("email", email).put("code", this.code).put("password", this.password);
            if (screen.resetFlow) {
                body.put("purpose", "reset");
            }
            JSONObject reply = client.request("/auth/verify", "POST", body, baseUrl);
            client.saveSession(baseUrl, reply);
            return reply;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable, checked ones included, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
