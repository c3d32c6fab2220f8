/*
 * On each broadcast it reads the current device idle state from the stored PowerManager. It
 * forwards that state as a mode 1 SessionStateUpdater through DeviceIdentity.runInBackground,
 * using the context given at construction.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Reports device idle mode changes to DeviceIdentity.
 */
public final class DeviceIdleReceiver extends BroadcastReceiver {
  public final PowerManager powerManager;
  public final Context context;

  public DeviceIdleReceiver(PowerManager powerManager, Context context) {
    this.powerManager = powerManager;
    this.context = context;
  }

  @Override
  public final void onReceive(Context c, Intent intent) {
      boolean deviceIdleMode;
      try {
        deviceIdleMode = this.powerManager.isDeviceIdleMode();
      } catch (Exception e) {
        // If the idle state cannot be read, the broadcast is dropped and no update is sent.
        return;
      }

        // The read state goes to DeviceIdentity.runInBackground as a mode 1 update.
        SessionStateUpdater update = new SessionStateUpdater(1, deviceIdleMode);
        DeviceIdentity.runInBackground(this.context, update);
    }
  }
