/*
 * Runs one of two lookups chosen by mode and passes the result to the callback: mode 0 passes
 * VpnHelper.snapshot(context), and any other mode passes
 * DeviceIdentity.getReliabilityStore(context). An exception from the lookup or from the callback
 * is caught and logged by its class name only. If the lookup throws, the callback is never
 * invoked.
 */
package app.ui;

import android.content.Context;
import android.util.Log;

import kotlin.jvm.functions.Function1;

import java.util.concurrent.ExecutorService;

public final class BackgroundRefresh implements Runnable {
  /**
   * Picks the branch in run: 0 selects the snapshot lookup, and every other value selects the
   * reliability store.
   */
  public final int mode;
  public final Function1 callback;
  public final Context context;

  public BackgroundRefresh(Function1 callback, Context context, int mode) {
    this.mode = mode;
    this.callback = callback;
    this.context = context;
  }

  @Override
  public final void run() {
      int mode = this.mode;
        Context context = this.context;
        Function1 callback = this.callback;
            switch (mode) {
                case 0:
                    try {
                      ExecutorService executor = VpnHelper.executor;
                      callback.invoke(VpnHelper.snapshot(context));
                    } catch (Exception e) {
                      Log.i("SampleApp", "quick controls: ".concat(e.getClass().getSimpleName()));
                 }

                 break;
                default:
                 try {
                     DeviceIdentity reporter = DeviceIdentity.instance;
                     callback.invoke(DeviceIdentity.getReliabilityStore(context));
                   } catch (Exception e) {
                     Log.i("SampleApp", "reliability: ".concat(e.getClass().getSimpleName()));
                   }
                }
            }
        }
