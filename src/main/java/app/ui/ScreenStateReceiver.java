/*
 * Turns screen on and off broadcasts into work on the connection service. Each broadcast queues a
 * DelayedConnectTask tagged with this receiver's generation. A screen-on also queues a ServiceTask
 * built with 3 when reconnectOnScreenOn is set.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvenia.app.ConnectionService;

import java.util.concurrent.RejectedExecutionException;

import kotlin.jvm.internal.Intrinsics;

public final class ScreenStateReceiver extends BroadcastReceiver {

    public final ConnectionService service;
    public final int generation;

    public ScreenStateReceiver(int generation, ConnectionService service) {
        this.service = service;
        this.generation = generation;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // Any action other than SCREEN_ON is treated as screen off.
        boolean screenOn = Intrinsics.areEqual(intent.getAction(), "android.intent.action.SCREEN_ON");
        try {
            service.delayedExecutor.execute(new DelayedConnectTask(service, generation, screenOn));
        } catch (RejectedExecutionException ignored) {}
        if (screenOn && service.reconnectOnScreenOn) {
            try {
                service.workExecutor.execute(new ServiceTask(3, service));
            } catch (RejectedExecutionException e) {}
        }
    }
}
