/*
 * Holds three loosely typed slots, context, store and api, which each constructor fills
 * differently: two strings and a Serializable; a Context, vault and client; or an InfoProvider
 * with a new SampleWindow over an empty ArrayDeque, which leaves api null. Readers must cast each
 * slot to whatever the chosen constructor stored.
 */
package app.ui;

import android.content.Context;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class ServiceBundle {
    public Object api;
    public final Object context;
    public final Object store;

    public ServiceBundle(String state, String location, Serializable latencies) {
        this.context = state;
        this.store = location;
        this.api = latencies;
    }

    public ServiceBundle(Context context, SecureVault store, AccountClient api) {
        Intrinsics.checkNotNullParameter(store, "store");
        Intrinsics.checkNotNullParameter(api, "api");
        this.context = context;
        this.store = store;
        this.api = api;
    }

    public ServiceBundle(InfoProvider infoProvider) {
        app.core.SampleWindow boundedStore = new app.core.SampleWindow(new kotlin.collections.ArrayDeque());
        this.context = infoProvider;
        this.store = boundedStore;
    }
}
