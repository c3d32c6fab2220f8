package app.ui;

import kotlin.jvm.functions.Function1;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

/**
 * Builds the POST body for /auth/start and sends it to apiBase.
 */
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
   
	@Override
	public final Object invoke(Object obj) {
		try {
			JSONObject challengeProof = (JSONObject) obj;
			String str = this.email;
			Intrinsics.checkNotNullParameter(str, "email");
			JSONObject put = new JSONObject().put("email", str);
			// "purpose" is present only for a reset; otherwise the key is absent.
			if (this.forReset) {
				put.put("purpose", "reset");
			}
			// A null proof leaves the key out, so a request can go without one.
			if (challengeProof != null) {
				put.put("proof", challengeProof);
			}
			Intrinsics.checkNotNullExpressionValue(put, "apply(...)");
			return this.client.request("/auth/start", "POST", put, this.apiBase);
		} catch (JSONException e) {
			throw sneakyThrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
