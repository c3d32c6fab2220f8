/*
 * Applies one availability change to the activity's set of active networks. A network that becomes
 * available triggers refetchAccountIfStale only when it was not already in the set, so repeated
 * available events for one network cause a single refetch check.
 */
package app.ui;

import android.net.Network;

import com.talvenia.app.MainActivity;

public final class NetworkAvailabilityUpdate implements Runnable {
  public final boolean available;
  public final MainActivity activity;
  public final Network network;

  public NetworkAvailabilityUpdate(boolean available, MainActivity activity, Network network) {
    this.available = available;
    this.activity = activity;
    this.network = network;
  }

  @Override
  public final void run() {
    boolean available = this.available;
    MainActivity mainActivity = this.activity;
    Network network = this.network;
    if (!available) {
      mainActivity.activeNetworkIds.remove(network);
      return;
    }
    if (mainActivity.activeNetworkIds.add(network)) {
      MainActivity.refetchAccountIfStale(mainActivity);
    }
  }
}
