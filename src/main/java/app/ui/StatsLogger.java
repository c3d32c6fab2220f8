/*
 * Runs one periodic check under the ConnectionService lock and does nothing once the service's
 * generation has moved on. While connected, it fails the session if the engine has stopped.
 * Otherwise it logs changed counters and publishes the status. It then compares the interval it
 * was scheduled with against the one now wanted.
 */
package app.ui;

import android.os.SystemClock;
import android.util.Log;

import com.talvenia.app.ConnectionService;
import com.talvenia.engine.Engine;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

/** Connected-state check: stops on a dead engine, logs changed engine counters and reschedules when the interval changes. */
public final class StatsLogger implements Runnable {
    public final ConnectionService service;
    public final int generation;
    public final ObjectRef udpStats, preconnectStats;
    public final long interval;
    public StatsLogger(ConnectionService service, int generation, ObjectRef udpStats, ObjectRef preconnectStats, long interval) { this.service = service; this.generation = generation; this.udpStats = udpStats; this.preconnectStats = preconnectStats; this.interval = interval; }
    @Override public final void run() { ConnectionService service = this.service; int generation = this.generation; ObjectRef udpStats = this.udpStats, preconnectStats = this.preconnectStats; long interval = this.interval;
        synchronized (service) {
            if (generation == service.generation && ConnectionService.state.equals("connected")) {
                if (!Engine.isRunning()) service.fail(generation, "engine stopped");
                else {
                    String fallbackAttempts = Engine.udp443Attempts() + "/" + Engine.rejectedUDP443();
                    // The ObjectRef outlives this run, so a counter string is logged only when it
                    // differs from the last one logged.
                    if (!Intrinsics.areEqual(fallbackAttempts, udpStats.element)) { Log.i("TunnelApp", "UDP443 attempts/refused: " + fallbackAttempts); udpStats.element = fallbackAttempts; }
                    String preconnect = Engine.preconnectHits() + "/" + Engine.preconnectMisses() + "/" + Engine.preconnectDials() + "/" + Engine.preconnectStale();
                    if (!Intrinsics.areEqual(preconnect, preconnectStats.element)) Log.i("TunnelApp", "preconnect (" + Engine.preconnectPolicy() + ") hits/misses/dials/stale: " + (preconnectStats.element = preconnect));
                service.publishStatus(generation, false); }
            }
            if (generation == service.generation) {
                // interval is the one this check was scheduled with. Example: during a
                // call the interval is 2, so a run scheduled with 5 asks for a new schedule.
                boolean activeCall = ConnectionService.activeCall; RecoveryPolicy recovery = service.recovery;
                // degraded holds when no attempt is recorded or the last one was under 600000 ms
                // ago, which selects 5 instead of 15.
                boolean degraded = recovery.lastAttemptAt == null || SystemClock.elapsedRealtime() - recovery.lastAttemptAt < 600000L;
                if ((activeCall ? 2L : degraded ? 5L : 15L) != interval) service.scheduleCheck(generation);
            }
        }
    }
}
