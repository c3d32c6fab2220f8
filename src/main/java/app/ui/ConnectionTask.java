/*
 * Runnable that carries a connection request to ConnectionService on one of two paths, chosen by
 * which constructor built it. Kind 0 first asks the account API to disconnect the device stored in
 * the vault, then connects to the given country. Kind 1 retries a connection. Both paths compare
 * attempt with service.currentAttempt so that an attempt superseded by a newer one has no effect.
 */
package app.ui;

import android.util.Log;

import com.talvenia.app.ConnectionService;

import kotlin.collections.EmptySet;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ConnectionTask implements Runnable {
    public final int kind;
    public final int attempt;
    public final ConnectionService service;
    public final String country;

    /**
     * The int-first argument order gives kind 1, the retry path; the other constructor takes the
     * service first and gives kind 0.
     */
    public ConnectionTask(int attempt, ConnectionService service, String country) {
        this.kind = 1;
        this.attempt = attempt;
        this.service = service;
        this.country = country;
    }

    public ConnectionTask(ConnectionService service, String country, int attempt) {
        this.kind = 0;
        this.service = service;
        this.country = country;
        this.attempt = attempt;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ConnectionService ctx = this.service;
                String country = this.country;
                int attempt = this.attempt;
                // Any failure in the disconnect step is only logged, so an unset store or api, a
                // missing deviceId or a failed request never prevents the connect below.
                try {
                    SecureVault secureVault = ctx.store;
                    if (secureVault == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("store");
                        throw null;
                    }
                    String deviceId = secureVault.readVaultJson().optString("deviceId");
                    Intrinsics.checkNotNull(deviceId);
                    // A blank or absent deviceId skips the disconnect request and goes straight to
                    // connecting.
                    if (!StringsKt.isBlank(deviceId)) {
                        AccountClient accountClient = ctx.api;
                        if (accountClient == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("api");
                            throw null;
                        }
                        AccountClient.requestWithDefaults(accountClient, "/devices/" + deviceId + "/disconnect", "POST", new JSONObject(), 8);
                    }
                } catch (Exception e) {
                    Log.i("TalveNia", "move: disconnect " + ResumeHelper.describeError(e));
                }
                try {
                    ctx.connect(country, attempt, EmptySet.INSTANCE, 0);
                    return;
                } catch (Exception e) {
                    // The error is reported only if no newer attempt has started since this task
                    // was created; otherwise it is dropped silently.
                    if (attempt == ctx.currentAttempt) {
                        // A country-blocked classification wraps the error in LocatedException
                        // with the country before it is passed to fail.
                        if (ctx.classifyFailure(country, e) == FailureReason.COUNTRY_BLOCKED) {
                            e = new LocatedException(country, e);
                        }
                        ctx.fail(e);
                        return;
                    }
                    return;
                }
            default:
                EmptySet source = EmptySet.INSTANCE;
                int retryAttempt = this.attempt;
                ConnectionService service = this.service;
                String retryCountry = this.country;
                // If currentAttempt has moved on, this retry is stale and does nothing at all.
                if (retryAttempt == service.currentAttempt) {
                    try {
                        service.connect(retryCountry, retryAttempt, source, 0);
                        return;
                    } catch (Exception e) {
                        // Errors go to handleConnectError with the same country, attempt and empty
                        // set, not directly to fail.
                        service.handleConnectError(retryCountry, retryAttempt, e, source);
                        return;
                    }
                }
                return;
        }
    }
}
