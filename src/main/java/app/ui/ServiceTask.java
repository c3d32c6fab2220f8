/*
 * Runnable that performs one of four connection-service jobs, chosen by mode. Mode 0 renews the
 * lease and then releases the renew wake lock. Mode 1 applies pending settings and refreshes
 * status and health checks. Mode 2 restarts the engine with a rebuilt configuration. Any other
 * value renews the lease without touching the wake lock. The jobs read state from the service and
 * from static ConnectionService fields such as state and routingMode. Mode 2 holds the service's
 * monitor for the whole restart, and mode 1 holds it only to cancel the health check.
 */
package app.ui;

import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.talvenia.app.ConnectionService;
import com.talvenia.engine.Engine;

import java.util.concurrent.Future;

import kotlin.jvm.internal.Intrinsics;

/** Runs one of the connection service's background jobs, picked by {@code mode}. */
public final class ServiceTask implements Runnable {
    public final int mode;
    public final ConnectionService service;

    public ServiceTask(int mode, ConnectionService service) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                ConnectionService service = this.service;
                try {
                    // The renew wake lock is released on both the failure and the success path,
                    // and only when held, so a renewal that throws still gives up the lock before
                    // the error is rethrown.
                    service.renewLease(true);
                } catch (Throwable th) {
                    PowerManager.WakeLock wakeLock = service.renewLock;
                    if (wakeLock == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("renewLock");
                        throw null;
                    }
                    // isHeld is checked first because releasing a reference-counted wake lock that
                    // is not held throws.
                    if (wakeLock.isHeld()) {
                        PowerManager.WakeLock heldLock = service.renewLock;
                        if (heldLock == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("renewLock");
                            throw null;
                        }
                        heldLock.release();
                    }
                    throw th;
                }
                PowerManager.WakeLock wakeLock = service.renewLock;
                if (wakeLock == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("renewLock");
                    throw null;
                }
                if (wakeLock.isHeld()) {
                    PowerManager.WakeLock heldLock = service.renewLock;
                    if (heldLock == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("renewLock");
                        throw null;
                    }
                    heldLock.release();
                }
                return;
            }
            case 1: {
                ConnectionService service = this.service;
                // Pending settings are taken and applied before the status and health-check steps
                // below.
                ManagedState settings = service.takePendingSettings();
                if (settings != null) {
                    service.applySettings(settings);
                }
                // The generation is read once and passed to both updateStatus and
                // scheduleHealthCheck, so both refer to the same connection generation.
                int generation = service.generation;
                // Nothing more happens while the service is disconnected or has no profile.
                if (!Intrinsics.areEqual(ConnectionService.state, "disconnected") && service.profile != null) {
                    service.updateStatus(generation);
                    // A health check is scheduled only when checks are enabled and the state is
                    // connected. Otherwise any scheduled check is cancelled with cancel(false),
                    // which does not interrupt a check that is already running.
                    if (!ConnectionService.healthChecksEnabled || !Intrinsics.areEqual(ConnectionService.state, "connected")) {
                        synchronized (service) {
                            Future future = service.healthCheckTask;
                            if (future != null) {
                                future.cancel(false);
                            }
                        }
                        return;
                    }
                    service.scheduleHealthCheck(generation);
                    return;
                }
                return;
            }
            case 2: {
                ConnectionService service = this.service;
                synchronized (service) {
                    VlessSettings settings = service.profile;
                    ParcelFileDescriptor parcelFileDescriptor = service.tunInterface;
                    int generation = service.generation;
                    // The restart happens only for a connected, non-stopping service that has both
                    // a profile and a tun interface; otherwise the task does nothing.
                    if (ConnectionService.state.equals("connected") && !service.stopping && settings != null && parcelFileDescriptor != null) {
                        String config;
                        try {
                            String serverIpv4 = service.serverIpv4;
                            String routingMode = ConnectionService.routingMode;
                            boolean blockAdsEnabled = ProtectionStats.isBlockAdsEnabled(service);
                            // If the config can't be built, the task returns before Engine.stop,
                            // so the running engine is left as it was.
                            config = ConfigValidator.buildConfig(settings, serverIpv4, routingMode, blockAdsEnabled);
                        } catch (Exception unused) {
                            return;
                        }
                        RecoveryPolicy recoveryPolicy = service.recovery;
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        // The recovery snapshot is cleared, a cooldown starts from the current
                        // elapsedRealtime and pending work is cancelled, all before the engine is
                        // stopped.
                        recoveryPolicy.snapshot = null;
                        recoveryPolicy.startCooldown(elapsedRealtime);
                        service.cancelPending();
                        try {
                            // A failing stop is ignored so that the start with the new config is
                            // still attempted.
                            Engine.stop();
                        } catch (Exception unused) {
                        }
                        try {
                            // The engine receives the tun interface's raw file descriptor. If the
                            // start fails, onEngineError gets the generation read above, and the
                            // engineFailed reset and onEngineStarted are skipped.
                            Engine.startVless(config, parcelFileDescriptor.getFd());
                        } catch (Exception e) {
                            service.onEngineError(generation, "settings change failed");
                            return;
                        }
                        // engineFailed is cleared only after a successful start.
                        ConnectionService.engineFailed = false;
                        ProtectionStats protectionStats = ProtectionStats.INSTANCE;
                        Log.i("Waypoint", "block ads " + (ProtectionStats.isBlockAdsEnabled(service) ? "on" : "off") + ": engine restarted");
                        service.onEngineStarted(generation);
                    }
                }
                return;
            }
            default: {
                ConnectionService service = this.service;
                // The default mode renews with false and releases no wake lock.
                service.renewLease(false);
                return;
            }
        }
    }
}
