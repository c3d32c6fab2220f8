/*
 * Follows network availability and captive-portal status for the connection service through system
 * network callbacks. Each callback first updates its own set. It then takes the service lock and,
 * only if the service is active and its generation is still this one, changes the service's flags,
 * status text and notification. A network appearing schedules a reconnect no sooner than 10
 * seconds after the last attempt. Losing the last network cancels the pending reconnect and marks
 * the service as waiting.
 */
package app.ui;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.util.Log;

import com.talvenia.app.ConnectionService;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import kotlin.jvm.internal.Intrinsics;

/**
 * Callback tied to one service generation. The sets are always updated, but service fields change
 * only while the service is active and this generation is still current. networks holds every
 * available network; capableNetworks holds those reporting the captive-portal capability.
 */
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final ConnectionService service;
    public final int generation;
    public final Set<Network> networks;
    public final Set<Network> capableNetworks;

    public NetworkWatcher(Set<Network> networks, ConnectionService service, int generation, Set<Network> capableNetworks) {
        this.networks = networks;
        this.service = service;
        this.generation = generation;
        this.capableNetworks = capableNetworks;
    }

    @Override
    public final void onAvailable(Network net) {
        Intrinsics.checkNotNullParameter(net, "net");
        // The set changes before the lock is taken, so networks seen while this generation is
        // stale still count in later callbacks.
        this.networks.add(net);
        ConnectionService service = this.service;
        int generation = this.generation;
        synchronized (service) {
            if (service.active && generation == service.generation) {
                long now = SystemClock.elapsedRealtime();
                // Only the change from no network to some network resets the retry and failure
                // counts and the last error, and refreshes the status.
                if (!service.networkAvailable) {
                    service.networkAvailable = true;
                    service.networkBackAt = now;
                    service.retryCount = 0;
                    service.failureCount = 0;
                    service.lastError = null;
                    ConnectionService.lastStatus = service.describeStatus();
                    service.updateNotification();
                    Log.i("TalveNia", "network back: reconnecting");
                }
                // The reconnect is due no sooner than now and no sooner than 10000 ms after the
                // last attempt. Example: lastAttemptAt 50000 and now 55000 give a target of 60000.
                // If nextReconnectAt is 70000, the pending reconnect is cancelled and a new one
                // runs in 5000 ms; if it is 58000, the earlier one is kept.
                long target = Math.max(now, service.lastAttemptAt + 10000L);
                if (target >= service.nextReconnectAt) return;
                Future<?> future = service.reconnectFuture;
                if (future != null) future.cancel(false);
                // The due time is stored next to the future so later callbacks compare against it.
                service.nextReconnectAt = target;
                service.reconnectFuture = service.scheduler.schedule(new ServiceRunnable(service, generation, 6), target - now, TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    public final void onCapabilitiesChanged(Network net, NetworkCapabilities caps) {
        Intrinsics.checkNotNullParameter(net, "net");
        Intrinsics.checkNotNullParameter(caps, "caps");
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
            this.capableNetworks.add(net);
        } else {
            this.capableNetworks.remove(net);
        }
        ConnectionService service = this.service;
        int generation = this.generation;
        Collection networks = this.capableNetworks;
        synchronized (service) {
            if (service.active && generation == service.generation) {
                Intrinsics.checkNotNull(networks);
                // True while any network in the set reports the captive-portal capability.
                boolean hasCaptivePortal = !networks.isEmpty();
                // Status and notification change only when the flag flips, so repeated capability
                // updates do nothing further.
                if (hasCaptivePortal == service.captivePortal) return;
                service.captivePortal = hasCaptivePortal;
                ConnectionService.lastStatus = service.describeStatus();
                service.updateNotification();
                // Only a portal appearing is logged, not one clearing.
                if (!hasCaptivePortal) return;
                Log.i("TalveNia", "this network wants a sign-in page");
            }
        }
    }

    @Override
    public final void onLost(Network net) {
        Intrinsics.checkNotNullParameter(net, "net");
        this.networks.remove(net);
        // A lost network leaves both sets, so it counts neither toward availability nor toward the
        // portal flag.
        this.capableNetworks.remove(net);
        ConnectionService service = this.service;
        int generation = this.generation;
        Collection networks = this.networks;
        synchronized (service) {
            if (service.active && generation == service.generation) {
                Intrinsics.checkNotNull(networks);
                // Only losing the last network clears availability; while other networks remain,
                // the service fields stay as they are.
                if (networks.isEmpty()) {
                    service.networkAvailable = false;
                    service.captivePortal = false;
                    Future<?> future = service.reconnectFuture;
                    if (future != null) future.cancel(false);
                    // Long.MAX_VALUE marks that no reconnect is pending, so the next onAvailable
                    // target is always earlier and schedules one.
                    service.nextReconnectAt = Long.MAX_VALUE;
                    ConnectionService.lastStatus = service.describeStatus();
                    service.updateNotification();
                    Log.i("TalveNia", "no network: waiting for one");
                }
            }
        }
    }
}
