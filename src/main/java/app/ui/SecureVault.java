package app.ui;

import android.content.Context;

import java.security.KeyStore;

import org.json.JSONObject;

/**
 * The signed-in session: a JSON object (apiUrl, userId, token, deviceId, proofAlias, ...) kept in
 * the encrypted vault (EndpointHelper.secureStore), plus the Android keystore that holds the
 * account's proof key. fileStore and fileCache are lazies of the API directory file store and the
 * recovery-code cache, built on first use.
 */
public final class SecureVault {
    public final Context context;
    public final Object keyStore;
    public final Object fileStore;
    public final Object fileCache;

    public SecureVault(Context context) {
        this.context = context;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            this.keyStore = keyStore;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
        this.fileCache = kotlin.LazyKt.lazy(new DeferredTask(2, context));
        this.fileStore = kotlin.LazyKt.lazy(new DeferredCall(context, this, 4));
    }

    /** An empty object when no vault is stored. */
    public final synchronized JSONObject readVaultJson() {
        try {
            String text = EndpointHelper.Companion.secureStore(this.context).readVault();
            return text == null ? new JSONObject() : new JSONObject(text);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public final synchronized void saveVaultJson(JSONObject json) {
        try {
            EndpointHelper.Companion.secureStore(this.context).writeVault(json.toString());
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /** Deletes the keystore entry alias (the account's proof key). */
    public final void removeKey(String alias) {
        try {
            ((KeyStore) this.keyStore).deleteEntry(alias);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
