/*
 * No-argument callback for the main activity that picks its action by mode. In mode 0 it posts to
 * the logout path and then removes the token from the vault and saves the vault, whether or not
 * the post succeeded. Both the read and the save run under the vault's lock. If the post fails,
 * its throwable is rethrown after the token is gone; on success the callback returns an empty JSON
 * object.
 */
package app.ui;

import com.talvenia.app.MainActivity;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/** Mode 0 logs out on the server and always removes the stored token; otherwise clears the activity's scanner. */
public final class LogoutTask implements Function0 {
    public final int mode;
    public final MainActivity activity;

    public LogoutTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
                MainActivity mainActivity = this.activity;
                try {
                    AccountClient accountClient = mainActivity.api;
                    if (accountClient == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("api");
                        throw null;
                    }
                    AccountClient.requestWithDefaults(accountClient, "/auth/logout", "POST", new JSONObject(), 8);
                } catch (Throwable th) {
                    // Catching Throwable means errors as well as exceptions still lead to the
                    // local token being cleared before the throwable propagates.
                    SecureVault secureVault = mainActivity.store;
                    if (secureVault == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("store");
                        throw null;
                    }
                    // Reading, editing and saving run inside one synchronized block on the vault,
                    // so other code that locks the same vault can't save between the read and the
                    // write and undo the removal.
                    synchronized (secureVault) {
                        JSONObject readVaultJson = secureVault.readVaultJson();
                        readVaultJson.remove("token");
                        secureVault.saveVaultJson(readVaultJson);
                    }
                    throw th;
                }
                SecureVault secureVault = mainActivity.store;
                if (secureVault == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("store");
                    throw null;
                }
                synchronized (secureVault) {
                    JSONObject readVaultJson = secureVault.readVaultJson();
                    readVaultJson.remove("token");
                    secureVault.saveVaultJson(readVaultJson);
                }
                // Mode 0 returns an empty JSONObject, where the other mode returns Unit.
                return new JSONObject();
            }
            default:
                // Any other mode only clears the scanner.
                this.activity.scanner = null;
                return Unit.INSTANCE;
        }
    }
}
