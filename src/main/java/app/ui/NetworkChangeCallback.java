/*
 * Handles system network callbacks for a ConnectionService. Each event classifies the active
 * network, reports the type in the background, may bump the service's network epoch and reset
 * engine health, and then queues a SessionTask. Events from a callback whose generation no longer
 * matches the service do nothing. Availability, link-property changes and loss reset health;
 * capability changes do not.
 */
package app.ui;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.talvenia.app.ConnectionService;
import com.talvenia.engine.Engine;

import java.util.concurrent.RejectedExecutionException;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final int generation;
    public final ConnectionService service;

    /**
     * The generation is kept to tell this registration apart from later ones.
     */
    public NetworkChangeCallback(int generation, ConnectionService service) {
        this.generation = generation;
        this.service = service;

    }

    public final void onNetworkChanged(boolean resetHealth) {
        // Once service.generation differs from this callback's value, every event returns here
        // without doing any work.
        if (this.generation != this.service.generation) {
            return;
        }
        DeviceIdentity reliabilityReporter = DeviceIdentity.instance;
        ConnectionService connectionService = this.service;
        NetworkType networkType;
        try {
            ConnectivityManager system = connectionService.getSystemService(ConnectivityManager.class);
            NetworkCapabilities networkCapabilities = null;
            Network activeNetwork = system != null ? system.getActiveNetwork() : null;
            if (activeNetwork != null) {
                networkCapabilities = system.getNetworkCapabilities(activeNetwork);
            }
            if (networkCapabilities == null) {
                // A missing system service, no active network or no capabilities all give NONE.
                networkType = NetworkType.NONE;
            } else {
                networkType = reliabilityReporter.getNetworkType(networkCapabilities);
            }
        } catch (Exception unused) {
            // Any exception while querying the network falls back to OTHER instead of ending the
            // callback.
            networkType = NetworkType.OTHER;
        }
        reliabilityReporter.runInBackground(connectionService, new PayloadFunction(0, networkType));
        if (resetHealth) {
            // The epoch is bumped before the health reset and before the session task is queued,
            // so work queued for this event sees the new epoch.
            this.service.networkEpoch.incrementAndGet();
            Engine.resetHealthQuality();
        }
        try {
            ConnectionService service = this.service;
            // The task carries this callback's generation. If the executor rejects it, for example
            // after shutdown, the event is dropped silently.
            service.executor.execute(new SessionTask(service, this.generation, 5));
        } catch (RejectedExecutionException rejected) {
        }

    }

    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "net");
        onNetworkChanged(true);

    }

    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        Intrinsics.checkNotNullParameter(network, "net");
        Intrinsics.checkNotNullParameter(networkCapabilities, "caps");
        // Capability updates only refresh the reported type and queue the session task, without a
        // health reset.
        onNetworkChanged(false);

    }

    public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        Intrinsics.checkNotNullParameter(network, "net");
        Intrinsics.checkNotNullParameter(linkProperties, "properties");
        onNetworkChanged(true);

    }

    public final void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "net");
        onNetworkChanged(true);

    }
}
