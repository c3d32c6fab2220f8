/*
 * Builds the JSON body for a sign-in start call and posts it to /auth/start through AccountClient.
 * It works as a one-argument function whose argument is an optional proof object.
 */
package app.ui;

import kotlin.jvm.functions.Function1;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class AuthStartRequest implements Function1 {
   public final AccountClient client;
   public final String email;
   public final boolean forReset;
   public final String apiBase;

   public AuthStartRequest(AccountClient client, String email, boolean forReset, String apiBase) {
      this.client = client;
      this.email = email;
      this.forReset = forReset;
      this.apiBase = apiBase;
   }
   
	/**
	 * obj must be a JSONObject or null, and null leaves out "proof". Example: email x with
	 * forReset true and no proof gives {"email":"x","purpose":"reset"}.
	 */
	@Override
	public final Object invoke(Object obj) {
		try {
			JSONObject challengeProof = (JSONObject) obj;
			String email = this.email;
			Intrinsics.checkNotNullParameter(email, "email");
			JSONObject body = new JSONObject().put("email", email);
			if (this.forReset) {
				body.put("purpose", "reset");
			}
			if (challengeProof != null) {
				body.put("proof", challengeProof);
			}
			Intrinsics.checkNotNullExpressionValue(body, "apply(...)");
			return this.client.request("/auth/start", "POST", body, this.apiBase);
		} catch (JSONException e) {
			// JSONException is rethrown unchanged but unchecked, because invoke cannot declare it.
			throw sneakyThrow(e);
		}
	}

	/**
	 * T is inferred as RuntimeException at the call site, so the checked exception escapes
	 * undeclared. The return type only lets callers write throw sneakyThrow(e).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
