package app.ui;

import android.content.Context;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/**
 * The constructors store different types in the same fields. Readers must cast according to which
 * constructor was used. The InfoProvider constructor leaves api null.
 */
public final class ServiceBundle {
    public Object api;
    public final Object context;
    public final Object store;

    public ServiceBundle(String str, String str2, Serializable serializable) {
        this.context = str;
        this.store = str2;
        this.api = serializable;
    }

    public ServiceBundle(Context context2, SecureVault secureVault, AccountClient accountClient) {
        Intrinsics.checkNotNullParameter(secureVault, "store");
        Intrinsics.checkNotNullParameter(accountClient, "api");
        this.context = context2;
        this.store = secureVault;
        this.api = accountClient;
    }

    public ServiceBundle(InfoProvider infoProvider) {
        app.core.SampleWindow boundedStore = new app.core.SampleWindow(new kotlin.collections.ArrayDeque());
        this.context = infoProvider;
        this.store = boundedStore;
    }
}
