package app.ui;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.talvenia.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * MainActivity's network callbacks: mode 0 follows the default network, any other mode the
 * validated networks.
 * The callback methods are called off the main thread. Each handler only posts work to
 * mainHandler, so MainActivity state is touched only on the main thread. Mode 0 and every other
 * mode post different tasks.
 */
public final class ActivityNetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final int mode;
    public final MainActivity activity;

    public ActivityNetworkWatcher(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(network, "network");
                // Mode 0 separates available (1) and lost (0) through NetworkTask's last argument.
                this.activity.mainHandler.post(new NetworkTask(this.activity, network, 1));
                return;
            default:
                Intrinsics.checkNotNullParameter(network, "network");
                this.activity.mainHandler.post(new MainActivityTask(this.activity, 9));
                return;
        }
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(network, "network");
                Intrinsics.checkNotNullParameter(capabilities, "capabilities");
                this.activity.mainHandler.post(new MainActivityTask(this.activity, 8));
                return;
            default:
                Intrinsics.checkNotNullParameter(network, "network");
                Intrinsics.checkNotNullParameter(capabilities, "capabilities");
                // The validated capability is sampled here and passed along by value.
                boolean onNetwork = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                this.activity.mainHandler.post(new NetworkAvailabilityUpdate(onNetwork, this.activity, network));
                return;
        }
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(network, "network");
                this.activity.mainHandler.post(new NetworkTask(this.activity, network, 0));
                return;
            default:
                Intrinsics.checkNotNullParameter(network, "network");
                // In the other mode, loss is posted as NetworkTask kind 2, while availability goes
                // through MainActivityTask 9.
                this.activity.mainHandler.post(new NetworkTask(this.activity, network, 2));
                return;
        }
    }
}
