package app.ui;

import android.net.Network;

import com.talvenia.app.ConnectionService;
import com.talvenia.app.MainActivity;

/**
 * Runnable for network events. Kinds 0 and 1 refresh the location cache only while
 * defaultNetworkActive. Any other kind drops the network from activeNetworkIds.
 */
public final class NetworkTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Network network;

    public NetworkTask(MainActivity activity, Network network, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.network = network;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity activity = this.activity;
                Network network = this.network;

                if (activity.defaultNetworkActive) {
                    long handle = network.getNetworkHandle();
                    MainActivity.refreshLocationCache(activity, null, handle, 3);
                }
                return;
            case 1:
                MainActivity activity2 = this.activity;
                Network network2 = this.network;

                if (activity2.defaultNetworkActive) {
                    long handle2 = network2.getNetworkHandle();
                    MainActivity.refreshLocationCache(activity2, Long.valueOf(handle2), null, 5);

                    long handle3 = network2.getNetworkHandle();
                    // The handle is recorded as defaultNetworkHandle before the auto-connect check runs.
                    activity2.defaultNetworkHandle = handle3;

                    if (activity2.signedIn) {
                        Long id = handle3;
                        Long lastLocationId = activity2.autoConnectNetworkHandle;
                        String currentState = ConnectionService.state;

                        // Auto-connect fires only while the service state is "disconnected" and
                        // the handle differs from autoConnectNetworkHandle.
                        if (currentState.equals("disconnected") && !id.equals(lastLocationId)) {
                            activity2.autoConnect();
                        }
                    }
                }
                return;
            default:
                MainActivity activity3 = this.activity;
                Network network3 = this.network;
                activity3.activeNetworkIds.remove(network3);
                return;
        }
    }
}
