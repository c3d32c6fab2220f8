/*
 * Runs after a disconnect and takes one of two paths by the connecting flag. When the flag is set,
 * it logs the device out through VpnUtils, passing the service, store and api together, and then
 * raises VpnUtils.active. Otherwise it reads the device id from the vault and, if that id is not
 * blank, posts to the device's disconnect path. Any exception, including an unset store or api, is
 * logged and not rethrown.
 */
package app.ui;

import android.util.Log;

import com.talvenia.app.ConnectionService;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Follow-up work after a disconnect. Errors are only logged.
 */
public final class DisconnectTask implements Runnable {
    public final boolean connecting;
    public final ConnectionService service;

    public DisconnectTask(boolean connecting, ConnectionService service) {
        this.connecting = connecting;
        this.service = service;
    }

    @Override
    public final void run() {
        boolean connecting = this.connecting;
        ConnectionService service = this.service;
        try {
            if (connecting) {
                SecureVault secureVault = service.store;
                if (secureVault == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("store");
                    throw null;
                }
                AccountClient accountClient = service.api;
                if (accountClient == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("api");
                    throw null;
                }
                VpnUtils.logoutDevice(new ServiceBundle(service, secureVault, accountClient));
                // The flag is raised only after logoutDevice returns; if logoutDevice throws, the
                // catch logs the error and the flag keeps its old value.
                VpnUtils.active = true;
                return;
            }
            SecureVault vault = service.store;
            if (vault == null) {
                Intrinsics.throwUninitializedPropertyAccessException("store");
                throw null;
            }
            // A missing deviceId gives a blank string from optString, so no disconnect request is
            // sent.
            String deviceId = vault.readVaultJson().optString("deviceId");
            Intrinsics.checkNotNull(deviceId);
            if (!StringsKt.isBlank(deviceId)) {
                AccountClient client = service.api;
                if (client == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("api");
                    throw null;
                }
                AccountClient.requestWithDefaults(client, "/devices/" + deviceId + "/disconnect", "POST", new JSONObject(), 8);
                return;
            }
            return;
        } catch (Exception e) {
            Log.i("Waypoint", "after disconnect: " + ResumeHelper.describeError(e));
            return;
        }
    }
}
