package app.ui;

import android.util.Log;

import com.talvenia.app.ConnectionService;

import kotlin.collections.EmptySet;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Runs one of two jobs, picked by the constructor used: kind 1 retries a connect for a given
 * attempt, kind 0 tells the server this device is disconnecting and then connects to the new
 * country.
 */
public final class ConnectionTask implements Runnable {
    public final int kind;
    public final int attempt;
    public final ConnectionService service;
    public final String country;

    /**
     * Sets kind 1. The parameter order (attempt first) is the only thing that separates it from
     * the kind 0 constructor.
     */
    public ConnectionTask(int i, ConnectionService connectionService, String str) {
        this.kind = 1;
        this.attempt = i;
        this.service = connectionService;
        this.country = str;
    }

    public ConnectionTask(ConnectionService connectionService, String str, int i) {
        this.kind = 0;
        this.service = connectionService;
        this.country = str;
        this.attempt = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ConnectionService ctx = this.service;
                String country = this.country;
                int i = this.attempt;
                String str = ConnectionService.TAG;
                // A failed disconnect request is only logged, so the connect below still runs.
                try {
                    SecureVault secureVault = ctx.store;
                    if (secureVault == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("store");
                        throw null;
                    }
                    String str2 = secureVault.readVaultJson().optString("deviceId");
                    Intrinsics.checkNotNull(str2);
                    if (!StringsKt.isBlank(str2)) {
                        AccountClient accountClient = ctx.api;
                        if (accountClient == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("api");
                            throw null;
                        }
                        AccountClient.requestWithDefaults(accountClient, "/devices/" + str2 + "/disconnect", "POST", new JSONObject(), 8);
                    }
                } catch (Exception e) {
                    String tag = ConnectionService.TAG;
                    Log.i("TalveNia", "move: disconnect " + ResumeHelper.describeError(e));
                }
                try {
                    ctx.connect(country, i, EmptySet.INSTANCE, 0);
                    return;
                } catch (Exception e2) {
                    // Only the attempt that is still current reports its failure. An error from an
                    // older attempt is dropped so it cannot override a newer connection.
                    if (i == ctx.currentAttempt) {
                        if (ctx.classifyFailure(country, e2) == FailureReason.COUNTRY_BLOCKED) {
                            e2 = new LocatedException(country, e2);
                        }
                        ctx.fail(e2);
                        return;
                    }
                    return;
                }
            default:
                EmptySet source = EmptySet.INSTANCE;
                int i2 = this.attempt;
                ConnectionService service = this.service;
                String country2 = this.country;
                // A superseded attempt does nothing, and its errors are never reported.
                if (i2 == service.currentAttempt) {
                    try {
                        service.connect(country2, i2, source, 0);
                        return;
                    } catch (Exception e3) {
                        service.handleConnectError(country2, i2, e3, source);
                        return;
                    }
                }
                return;
        }
    }
}
