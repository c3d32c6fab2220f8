/*
 * Runs one of six deferred jobs chosen by kind. Kind 0 resolves a JSON challenge, reusing a
 * prefetched result when it can; 1 cancels an HTTP request; 2 deletes a device from the account; 3
 * renames the account; 4 builds a file-backed store; any other kind runs a regex search. Every
 * throwable from a job goes back out through sneakyThrow, so checked exceptions leave invoke()
 * even though Function0 declares none.
 */
package app.ui;

import android.content.Context;

import com.talvenia.app.MainActivity;

import kotlin.Lazy;
import kotlin.Unit;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import text.RegexMatch;
import kotlin.text.Regex;

/**
 * One callable for several jobs, chosen by kind. first and second are cast to the types that kind
 * expects, so a mismatch fails with ClassCastException only when invoke() runs.
 */
public final class DeferredCall implements Function0 {
    public final int kind;
    public final Object first;
    public final Object second;

    public DeferredCall(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        try {
            // result stays null on the paths that produce nothing: a failed or timed-out prefetch
            // in case 0, or no regex match in the default case.
            Object result = null;
            switch (this.kind) {
                case 0: {
                    AccountClient client = (AccountClient) this.first;
                    String base = (String) this.second;
                    ChallengePrefetcher prefetcher = client.challenge;
                    prefetcher.getClass();
                    Intrinsics.checkNotNullParameter(base, "base");
                    PendingFetch pending;
                    // Taking the pending prefetch and clearing it under the prefetcher's lock lets only
                    // one caller use it. Callers after that fetch again.
                    synchronized (prefetcher) {
                        pending = (PendingFetch) prefetcher.pending;
                        prefetcher.pending = null;
                    }
                    // Reuse a prefetch for the same base if it started less than 8 minutes ago
                    if (pending != null && ((String) pending.base).equals(base)
                            && ((Number) ((Function0) prefetcher.clock).invoke()).longValue() - pending.startedAt < 480000L) {
                        try {
                            // Waits at most 30 seconds. A timeout or a failed fetch is swallowed
                            // and null is returned, with no second fetch.
                            result = (JSONObject) ((FutureTask) pending.task).get(30L, TimeUnit.SECONDS);
                        } catch (Exception e) {
                        }
                    } else {
                        // A pending prefetch for another base, or a stale one, was already cleared
                        // above, so it is dropped and a fresh fetch runs on this thread.
                        result = (JSONObject) ((Function1) prefetcher.fetcher).invoke(base);
                    }
                    return result;
                }
                case 1: {
                    AtomicBoolean cancelled = (AtomicBoolean) this.first;
                    HttpURLConnection connection = (HttpURLConnection) this.second;
                    // The flag is already true by the time disconnect interrupts any transfer on
                    // the connection.
                    cancelled.set(true);
                    connection.disconnect();
                    return Unit.INSTANCE;
                }
                case 2: {
                    JSONObject device = (JSONObject) this.first;
                    MainActivity activity = (MainActivity) this.second;
                    ServiceBundle bundle = MainActivity.speedSampler;
                    String deviceId = device.getString("id");
                    AccountClient api = activity.api;
                    if (api == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("api");
                        throw null;
                    }
                    // The server delete runs first, so if it throws, no local state is touched.
                    AccountClient.requestWithDefaults(api, "/devices/" + deviceId, "DELETE", null, 12);
                    SecureVault store = activity.store;
                    if (store == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("store");
                        throw null;
                    }
                    // If the removed device is this one (its id matches the deviceId saved in the
                    // vault), the activity is notified and DeviceRevokedException is thrown
                    // instead of returning refreshed account info.
                    if (Intrinsics.areEqual(store.readVaultJson().optString("deviceId"), deviceId)) {
                        activity.onDeviceRemoved();
                        throw new DeviceRevokedException();
                    }
                    return activity.fetchAccountInfo();
                }
                case 3: {
                    MainActivity activity = (MainActivity) this.first;
                    String name = (String) this.second;
                    AccountClient api = activity.api;
                    if (api == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("api");
                        throw null;
                    }
                    // The request body is {"name": name}, sent as a PATCH to /me.
                    JSONObject body = new JSONObject().put("name", name);
                    Intrinsics.checkNotNullExpressionValue(body, "put(...)");
                    return AccountClient.requestWithDefaults(api, "/me", "PATCH", body, 8);
                }
                case 4: {
                    Context context = (Context) this.first;
                    SecureVault vault = (SecureVault) this.second;
                    // Builds a new store on each call, over api-directory.json in the app's files
                    // directory. getValue creates the vault's signed cache on first use and
                    // returns the same one afterwards.
                    return new LocalFileStore(new File(context.getFilesDir(), "api-directory.json"),
                            (SignedFileCache) ((Lazy) vault.fileCache).getValue());
                }
                default: {
                    Regex regex = (Regex) this.first;
                    CharSequence input = (CharSequence) this.second;
                    regex.getClass();
                    Intrinsics.checkNotNullParameter(input, "input");
                    Matcher matcher = regex.toPattern().matcher(input);
                    Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
                    // find(0) resets the matcher and searches from the start of input. A hit is
                    // wrapped together with the live matcher; no hit returns null.
                    return matcher.find(0) ? new RegexMatch(matcher, input) : result;
                }
            }
        } catch (Throwable throwable) {
            // The type of T is inferred as RuntimeException here, so a checked exception passes
            // through without being wrapped. The throw keyword only satisfies the compiler, since
            // sneakyThrow never returns.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
