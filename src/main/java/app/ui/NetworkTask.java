/*
 * Runs one network-change reaction on MainActivity, chosen by kind. Kinds 0 and 1 do nothing
 * unless defaultNetworkActive is set, and both refresh the location cache with the network's
 * handle: kind 0 passes it as the third argument, kind 1 as the second. Kind 1 also records the
 * handle as the default network and may auto-connect. Any other kind only removes the network from
 * activeNetworkIds.
 */
package app.ui;

import android.net.Network;

import com.talvenia.app.ConnectionService;
import com.talvenia.app.MainActivity;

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
                Network lost = this.network;

                if (activity.defaultNetworkActive) {
                    long lostHandle = lost.getNetworkHandle();
                    MainActivity.refreshLocationCache(activity, null, lostHandle, 3);
                }
                return;
            case 1:
                MainActivity mainActivity = this.activity;
                Network available = this.network;

                if (mainActivity.defaultNetworkActive) {
                    long availableHandle = available.getNetworkHandle();
                    MainActivity.refreshLocationCache(mainActivity, Long.valueOf(availableHandle), null, 5);

                    long defaultHandle = available.getNetworkHandle();
                    // The handle is recorded as defaultNetworkHandle before the auto-connect check runs.
                    mainActivity.defaultNetworkHandle = defaultHandle;

                    if (mainActivity.signedIn) {
                        Long handle = defaultHandle;
                        Long autoConnectHandle = mainActivity.autoConnectNetworkHandle;
                        String currentState = ConnectionService.state;

                        // Auto-connect fires only while the service state is "disconnected" and
                        // the handle differs from autoConnectNetworkHandle.
                        if (currentState.equals("disconnected") && !handle.equals(autoConnectHandle)) {
                            mainActivity.autoConnect();
                        }
                    }
                }
                return;
            default:
                MainActivity host = this.activity;
                Network gone = this.network;
                // Runs whatever defaultNetworkActive is.
                host.activeNetworkIds.remove(gone);
                return;
        }
    }
}
