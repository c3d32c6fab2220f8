/*
 * Alarm receiver that renews work on the running ConnectionService. It reads the static instance,
 * holds that service's renewLock wake lock for at most 60 seconds, and queues ServiceTask(0,
 * service) on the service's executor. If the executor rejects the task, the lock is released at
 * once when still held.
 */
package com.talvenia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import app.ui.ServiceTask;

import java.util.concurrent.RejectedExecutionException;

import kotlin.jvm.internal.Intrinsics;

public final class LeaseAlarm extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        ConnectionService connectionService = ConnectionService.instance;
        // With no live service there is nothing to renew, so the alarm is ignored.
        if (connectionService == null) {
            return;
        }
        PowerManager.WakeLock wakeLock = connectionService.renewLock;
        // renewLock is a late-initialized property; reading it before it has been assigned throws
        // instead of returning null.
        if (wakeLock == null) {
            Intrinsics.throwUninitializedPropertyAccessException("renewLock");
            throw null;
        }
        // The lock is taken before the task is queued, so the device stays awake until the task
        // can run. The 60000 ms timeout bounds the hold even if nothing else releases it.
        wakeLock.acquire(60000L);
        try {
            connectionService.executor.execute(new ServiceTask(0, connectionService));
        } catch (RejectedExecutionException unused) {
            PowerManager.WakeLock wakeLock2 = connectionService.renewLock;
            if (wakeLock2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("renewLock");
                // The isHeld check matters because the 60-second timeout may already have expired,
                // and releasing an Android wake lock that is not held throws.
                throw null;
            } else if (!wakeLock2.isHeld()) {
            } else {
                PowerManager.WakeLock wakeLock3 = connectionService.renewLock;
                if (wakeLock3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("renewLock");
                    throw null;
                }
                wakeLock3.release();
            }
        }
    }
}
