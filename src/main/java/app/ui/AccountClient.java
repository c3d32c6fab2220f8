/*
 * Talks to the account service: request resolves the service base from the stored session, picks a
 * mirror, sends a JSON call and turns failures into exceptions, while isSignedIn, saveSession and
 * signIn read and write the session kept in the SecureVault. The stored apiUrl and token feed
 * every request made without a base override. The mirror choice state (servers, activeUrl,
 * lastSwitchTime, pendingProbe) lives on the shared ApiClient and is changed here only inside
 * synchronized (api), so concurrent requests share one probe. Checked exceptions raised inside are
 * passed on unchecked through sneakyThrow.
 */
package app.ui;

import com.talvenia.app.R;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountClient {
   // maps a former service address to the one that replaced it
   public static final Map formerHosts = MapsKt.mapOf(new kotlin.Pair("https://203.0.113.10:8443", "https://203.0.113.20"));
   /**
    * Holds the session JSON and the keystore, and supplies the lazy file store and cache that back
    * the ApiClient.
    */
   public final SecureVault store;
   public final ApiClient api;
   public final ChallengePrefetcher challenge;

   public AccountClient(SecureVault store) {
      this.store = store;
      // Forces both lazy values from the vault at construction, so the ApiClient receives the
      // resolved objects.
      LocalFileStore fileStore = (LocalFileStore) ((kotlin.Lazy) store.fileStore).getValue();
      SignedFileCache fileCache = (SignedFileCache) ((kotlin.Lazy) store.fileCache).getValue();
      this.api = new ApiClient(fileStore, fileCache);
      this.challenge = new ChallengePrefetcher(new BridgeFunction(1, this, AccountClient.class, "challengeProof",
            "challengeProof(Ljava/lang/String;)Lorg/json/JSONObject;", 0));
   }

   /**
    * Bit 2 of mask replaces method with GET and bit 4 drops body, so mask 6 sends a GET with no
    * body. The base override is always null, so the session's apiUrl and token are used.
    */
   public static JSONObject requestWithDefaults(AccountClient client, String path, String method, JSONObject body, int mask) {
      return client.request(path, (mask & 2) != 0 ? "GET" : method, (mask & 4) != 0 ? null : body, null);
   }

   /**
    * Returns the parsed JSON reply for base + path. With baseOverride null, the base and token
    * come from the vault, and a blank apiUrl throws InvalidCodeException. With an override, no
    * token is sent. Non-2xx replies throw ServerException, and transport failures rotate the
    * server and rethrow the IOException.
    */
   public final JSONObject request(String path, String method, JSONObject body, String baseOverride) {
      try {
         JSONObject session = this.store.readVaultJson();
         String apiUrl;
         if (baseOverride == null) {
            apiUrl = session.optString("apiUrl");
            if (StringsKt.isBlank(apiUrl)) {
               throw new InvalidCodeException(R.string.error_sign_in_first);
            }
         } else {
            apiUrl = baseOverride;
         }
         // Normalised so it can be compared with the normalised current service address and with
         // probe keys.
         String base = EndpointHelper.normalizeServiceUrl(apiUrl);
         ApiClient api = this.api;
         // The background file-store refresh is queued only for the current service address, never
         // for any other base.
         if (base.equals(EndpointHelper.normalizeServiceUrl("https://203.0.113.20"))) {
            LocalFileStore fileStore = api.fileStore;
            if (fileStore != null) {
               // schedule a background refresh at most every 15 minutes
               synchronized (LocalFileStore.lock) {
                  long now = System.nanoTime();
                  // nextRefreshAt is on the System.nanoTime scale, where 900000000000 ns is 900 s.
                  // While refreshing is true, no further task is queued from here, whatever the
                  // time.
                  if (!LocalFileStore.refreshing && now >= LocalFileStore.nextRefreshAt) {
                     LocalFileStore.refreshing = true;
                     LocalFileStore.nextRefreshAt = now + 900000000000L;
                     LocalFileStore.executor.execute(new FileStoreTask(1, fileStore));
                  }
               }
            }
         }
         // Loops only when this caller waited on a probe started for a different base. Every other
         // path leaves resolve and sends once.
         while (true) {
            // pick the fastest reachable mirror; concurrent callers share one probe
            resolve: {
               LazyResult pending;
               List ranked;
               synchronized (api) {
                  List candidates = api.serversFor(base);
                  api.servers = candidates;
                  // A single candidate needs no probe, so base is used as is.
                  if (candidates.size() == 1) {
                     break resolve;
                  }
                  String active = api.activeUrl;
                  // The last probe winner is reused until the clock passes
                  // lastSwitchTime, as long as it is still a candidate.
                  if (((Number) api.clock.invoke()).longValue() < api.lastSwitchTime && active != null && candidates.contains(active)) {
                     base = active;
                     break resolve;
                  }
                  pending = api.pendingProbe;
                  // The first caller to find no pending probe owns it and probes outside the lock.
                  // Later callers reuse that LazyResult and only wait.
                  if (pending == null) {
                     pending = new LazyResult(base);
                     api.pendingProbe = pending;
                     // probeFastest returns an index into this ranked list, not into candidates,
                     // so the winner is looked up in ranked.
                     ranked = CollectionsKt.sortedWith(candidates, new KeyComparator(0, api));
                  } else {
                     ranked = null;
                  }
               }
               if (ranked != null) {
                  String fastest;
                  try {
                     Number index = EndpointHelper.probeFastest(ranked.size(), api.timing, new EndpointProbe(ranked, api));
                     if (index != null) {
                        fastest = (String) ranked.get(index.intValue());
                     } else {
                        fastest = null;
                     }
                  } catch (Throwable e) {
                     synchronized (api) {
                        api.lastSwitchTime = 0L;
                        api.pendingProbe = null;
                     }
                     pending.result = null;
                     pending.ready.countDown();
                     throw e;
                  }
                  synchronized (api) {
                     if (fastest != null) {
                        api.activeUrl = fastest;
                        // Pins the chosen mirror for 30000 on the clock.
                        api.lastSwitchTime = ((Number) api.clock.invoke()).longValue() + 30000L;
                     } else {
                        // No mirror answered, so the pin is reset and a clock reading of zero or
                        // more no longer reuses activeUrl.
                        api.lastSwitchTime = 0L;
                     }
                     api.pendingProbe = null;
                  }
                  // result is set before ready is counted down, and waiters read it only after
                  // await returns.
                  pending.result = fastest;
                  pending.ready.countDown();
               }
               pending.ready.await();
               // A probe started for another base does not answer this one, so the loop takes or
               // starts a probe for this base.
               if (!pending.key.equals(base)) {
                  continue;
               }
               base = pending.result;
               if (base == null) {
                  throw new IOException("Account service is unreachable");
               }
            }
            // Taken before the call, so the lease conversion below counts from the start of the
            // request.
            long startedAt = System.currentTimeMillis();
            JSONObject payload;
            // A null body on any method but GET or HEAD sends an empty JSON object, while GET and
            // HEAD with no body send none. A supplied body is sent whatever the method.
            if (body == null) {
               if (!method.equals("GET") && !method.equals("HEAD")) {
                  payload = new JSONObject();
               } else {
                  payload = null;
               }
            } else {
               payload = body;
            }
            try {
               String url = base + path;
               boolean hasBody = payload != null;
               HttpResponse response = EndpointHelper.httpRequest(url, method, payload,
                     EndpointHelper.buildHeaders(baseOverride == null ? session.optString("token") : null, hasBody));
               int status = response.code;
               JSONObject result;
               try {
                  // A non-JSON body becomes an empty object, so an error reply then carries an
                  // empty message and code.
                  result = new JSONObject(response.body);
               } catch (Exception e) {
                  result = new JSONObject();
               }
               // 5xx replies rotate away from this base before ServerException is thrown, while
               // 4xx replies keep it.
               if (200 > status || status >= 300) {
                  if (status >= 500) {
                     api.rotateServer(base);
                  }
                  JSONObject error = result.optJSONObject("error");
                  String message = error != null ? error.optString("message") : null;
                  JSONObject errorInfo = result.optJSONObject("error");
                  String code = errorInfo != null ? errorInfo.optString("code") : null;
                  throw new ServerException(status, message == null ? "" : message, code == null ? "" : code);
               }
               JSONObject lease = result.optJSONObject("lease");
               if (lease != null) {
                  String expiresAt = lease.optString("expiresAt");
                  long serverTime = response.timestampMs;
                  Long localExpiresAt = null;
                  // convert the server's expiry into local clock time
                  if (serverTime > 0L) {
                     try {
                        // remaining is the lease time left by the server's clock minus a 1000 ms
                        // margin. Example: expiresAt 600000 ms after the reply timestamp gives
                        // 599000, so localExpiresAtMs = startedAt + 599000. A result under 1 ms or
                        // over one hour, a missing timestamp or an unparseable expiresAt leaves
                        // the lease unchanged.
                        long remaining = Instant.parse(expiresAt).toEpochMilli() - serverTime - 1000;
                        if (1L <= remaining && remaining < 3600001L) {
                           localExpiresAt = startedAt + remaining;
                        }
                     } catch (Exception e) {
                     }
                  }
                  if (localExpiresAt != null) {
                     lease.put("localExpiresAtMs", localExpiresAt.longValue());
                  }
               }
               return result;
            } catch (IOException e) {
               // Transport failures also rotate the server. The IOException reaches the caller,
               // and no retry happens here.
               api.rotateServer(base);
               throw e;
            }
         }
      } catch (Throwable thrown) {
         // Rethrows checked exceptions such as IOException unchanged, though request declares
         // none.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * True when a non-blank token is stored for the current service address, or for a former
    * address that formerHosts maps to it, in which case the session is saved with the new apiUrl.
    * A blank token returns false and leaves the vault as is. Any other mismatch, including an
    * apiUrl that fails to normalise, overwrites the vault with an empty object.
    */
   public final boolean isSignedIn() {
      try {
         String expected = EndpointHelper.normalizeServiceUrl("https://203.0.113.20");
         SecureVault store = this.store;
         JSONObject session = store.readVaultJson();
         String token = session.optString("token");
         if (StringsKt.isBlank(token)) {
            return false;
         }
         JSONObject valid = null;
         check: {
            String current;
            try {
               String apiUrl = session.optString("apiUrl");
               current = EndpointHelper.normalizeServiceUrl(apiUrl);
            } catch (Exception e) {
               break check;
            }
            if (!Intrinsics.areEqual(current, expected)) {
               // a session on a former address is moved to its replacement
               Iterator iterator = formerHosts.entrySet().iterator();
               Object found;
               do {
                  if (!iterator.hasNext()) {
                     found = null;
                     break;
                  }
                  found = iterator.next();
               } while (!Intrinsics.areEqual(EndpointHelper.normalizeServiceUrl((String) ((Map.Entry) found).getKey()), current));
               Map.Entry entry = (Map.Entry) found;
               String value;
               String replacement;
               if (entry != null && (value = (String) entry.getValue()) != null) {
                  replacement = EndpointHelper.normalizeServiceUrl(value);
               } else {
                  replacement = null;
               }
               if (Intrinsics.areEqual(replacement, expected)) {
                  // The copy goes through a string round trip, so the session object that was read
                  // is not changed before the save.
                  valid = new JSONObject(session.toString()).put("apiUrl", expected);
               }
            } else {
               valid = session;
            }
         }
         if (valid != null) {
            // Reference check: only a migrated copy needs saving, and a session already on the
            // current address is left as is.
            if (valid != session) {
               store.saveVaultJson(valid);
            }
            return true;
         }
         store.saveVaultJson(new JSONObject());
         return false;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Stores a sign-in reply as the session. A reply missing user.id or token throws JSONException
    * before anything is written.
    */
   public final void saveSession(String base, JSONObject response) throws KeyStoreException, NoSuchAlgorithmException, JSONException {
      SecureVault store = this.store;
      JSONObject current = store.readVaultJson();
      String userId = response.getJSONObject("user").getString("id");
      String token = response.getString("token");
      boolean sameAccount;
      // It is the same account only when both the stored apiUrl and the stored userId match. Only
      // then are the stored fields, including proofAlias, kept. Otherwise the session starts empty
      // and every other field is dropped.
      if (Intrinsics.areEqual(current.optString("apiUrl"), base) && Intrinsics.areEqual(current.optString("userId"), userId)) {
         sameAccount = true;
      } else {
         sameAccount = false;
      }

      JSONObject session;
      if (sameAccount) {
         session = current;
      } else {
         session = new JSONObject();
      }

      session.put("apiUrl", base).put("userId", userId).put("token", token);
      MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
      byte[] bytes = base.concat(userId).getBytes(kotlin.text.Charsets.UTF_8);
      byte[] hash = sha256.digest(bytes);
      // Takes the first 12 bytes of SHA-256(base + userId), formats each with ByteFormatter and
      // joins them with no separator. A limit of -1 means no truncation, so the digest is the same
      // for a given base and user.
      String digest = CollectionsKt.joinToString(ArraysKt.take(hash, 12), "", "", "", -1, "...", new ByteFormatter(0));
      String alias;
      if (sameAccount) {
         alias = current.optString("proofAlias");
      } else {
         alias = null;
      }

      // A new or different account gets a digest-based alias. The older prefix is kept only when
      // the keystore already holds a key under it, so that existing key stays reachable; otherwise
      // the newer prefix is used.
      if (alias == null || StringsKt.isBlank(alias)) {
         // reuse a key stored under the older alias prefix if present
         String legacyAlias = "astra_proof_".concat(digest);
         if (!StringsKt.isBlank(legacyAlias) && ((KeyStore) store.keyStore).containsAlias(legacyAlias)) {
            alias = "astra_proof_".concat(digest);
         } else {
            alias = "rantau_proof_".concat(digest);
         }
      }

      JSONObject updated = session.put("proofAlias", alias);
      store.saveVaultJson(updated);
   }

   /**
    * Starts the auth request at the current service address, passing it the proof that
    * DeferredCall produces. A CHECK_FAILED server error leads to one retry with a solved
    * challenge, and any other error propagates.
    */
   public final JSONObject signIn(String email, boolean forReset) {
      try {
         String base = EndpointHelper.normalizeServiceUrl("https://203.0.113.20");
         DeferredCall proof = new DeferredCall(this, base, 0);
         AuthStartRequest auth = new AuthStartRequest(this, email, forReset, base);

         try {
            // As in SignedFileCache: lets the catch name the checked exception that invoke throws unchecked.
            if (false) throw (ServerException) null;
            return (JSONObject) auth.invoke(proof.invoke());
         } catch (ServerException e) {
            if (!Intrinsics.areEqual(e.errorName, "CHECK_FAILED")) {
               throw e;
            }
            // retry with a solved server challenge
            JSONObject solved = null;
            try {
               // base is passed as the override, so the challenge is fetched without the session
               // token. Any failure leaves solved null, and the retry still runs.
               solved = VpnUtils.solveChallenge(request("/auth/challenge", "GET", null, base));
            } catch (Exception ignored) {
            }
            return (JSONObject) auth.invoke(solved);
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Java checks T only at compile time, so any Throwable, checked or not, leaves callers that
    * declare nothing.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
