package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The encrypted vault file: one string kept under "vault" in the shared preferences named prefsName,
 * encrypted with AES-GCM under an Android keystore key named keyAlias. instance is the store in use
 * (EndpointHelper.secureStore picks it under LOCK).
 */
public final class SecureStore {
    public static volatile SecureStore instance;
    public static final Object LOCK = new Object();
    public final Context context;
    public final String prefsName;
    public final String keyAlias;

    public SecureStore(Context context, String prefsName, String keyAlias) {
        this.context = context;
        this.prefsName = prefsName;
        this.keyAlias = keyAlias;
    }

    private SharedPreferences prefs() {
        return this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
    }

    // With create false a missing key throws, so a vault whose key is gone reads as unreadable.
    private SecretKey key(boolean create) throws GeneralSecurityException, java.io.IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey key = (SecretKey) keyStore.getKey(this.keyAlias, null);
        if (key != null) {
            return key;
        }
        if (!create) {
            throw new UnrecoverableKeyException("no key " + this.keyAlias);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(this.keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    /** Returns null when no vault is stored; throws when one is stored but cannot be decrypted. */
    public final String readVault() throws GeneralSecurityException, java.io.IOException {
        String stored = prefs().getString("vault", null);
        if (stored == null) {
            return null;
        }
        // The stored bytes are the 12-byte IV followed by the ciphertext and its tag.
        byte[] data = Base64.decode(stored, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, data, 0, 12));
        return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }

    public final void writeVault(String contents) throws GeneralSecurityException, java.io.IOException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        byte[] iv = cipher.getIV();
        byte[] sealed = cipher.doFinal(contents.getBytes(StandardCharsets.UTF_8));
        byte[] data = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, data, 0, iv.length);
        System.arraycopy(sealed, 0, data, iv.length, sealed.length);
        prefs().edit().putString("vault", Base64.encodeToString(data, Base64.NO_WRAP)).commit();
    }

    /** Removes the stored vault; false when the removal could not be written. */
    public final boolean deleteVault() {
        return prefs().edit().remove("vault").commit();
    }
}
