/*
 * Kotlin one-argument callback whose behaviour is picked by kind. Kind 0 takes a Button, builds a
 * prefilled chat message from the flag and the signed-in account's email, and opens it through an
 * ACTION_VIEW intent on the MainActivity payload. Any other kind takes a sign-in result JSONObject
 * and passes its account and an optional notice string to SignInScreen.completeSignIn. Both paths
 * return Unit, as Function1 callers expect.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import com.talvenia.app.MainActivity;
import com.talvenia.app.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class FlaggedActionHandler implements Function1 {
    public final int kind;
    public final boolean flag;
    public final Object payload;

    public FlaggedActionHandler(Object payload, boolean flag, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.flag = flag;
    }

    @Override
    public final Object invoke(Object arg) {
        String email;
        String message;
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.payload;
                Button button = (Button) arg;
                Intrinsics.checkNotNullParameter(button, "it");
                JSONObject accountJson = mainActivity.accountJson;
                JSONObject user;
                String suffix = "";
                // A missing account, user object or email all fall back to an empty email, which
                // then adds no suffix.
                if (accountJson == null || (user = accountJson.optJSONObject("user")) == null || (email = user.optString("email")) == null) {
                    email = "";
                }
                StringBuilder sb = new StringBuilder();
                // flag selects between two fixed message texts.
                sb.append(this.flag ? "Halo, saya ingin memilih paket Lintas Net." : "Halo, saya ingin mengubah paket Lintas Net saya.");
                if (!StringsKt.isBlank(email)) {
                    suffix = " Email akun: ".concat(email);
                }
                sb.append(suffix);
                String encoded;
                try {
                    encoded = URLEncoder.encode(sb.toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw rethrow(e);
                }
                Intrinsics.checkNotNullExpressionValue(encoded, "encode(...)");
                // URLEncoder uses form encoding and turns spaces into plus signs, so replacing
                // them with %20 keeps spaces as spaces. A literal plus in the text is already
                // encoded as %2B, so only spaces change.
                String url = "https://wa.me/6200000000000?text=".concat(StringsKt.replace(encoded, "+", "%20", false));
                try {
                    // If no app handles the intent, the exception is swallowed and the click does
                    // nothing.
                    mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                } catch (ActivityNotFoundException ignored) {
                }
                return Unit.INSTANCE;
            default:
                SignInScreen signInScreen = (SignInScreen) this.payload;
                JSONObject result = (JSONObject) arg;
                Intrinsics.checkNotNullParameter(result, "result");
                JSONObject account = result.optJSONObject("account");
                // A result without an account object still completes sign-in, with an empty
                // account.
                if (account == null) {
                    account = new JSONObject();
                }
                // newAccount wins over flag: a new account gets trial_welcome even when flag is
                // true, and with neither set the message is null.
                Integer messageId = result.optBoolean("newAccount") ? Integer.valueOf(R.string.trial_welcome) : this.flag ? Integer.valueOf(R.string.password_changed) : null;
                if (messageId != null) {
                    message = signInScreen.resolveString(messageId.intValue());
                } else {
                    message = null;
                }
                signInScreen.completeSignIn(message, account);
                return Unit.INSTANCE;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
