/*
 * Runs one of several session jobs, chosen by kind, for the owner it was given. Kinds 0 to 6 cast
 * the owner to ConnectionService and default casts it to MainActivity, so the kind must match the
 * owner type or a ClassCastException follows. The generation is captured at creation; the service
 * jobs that compare it with service.generation do nothing once a newer session has replaced the
 * one they were scheduled for. The default kind fetches account info on the calling thread and
 * hands the result to the UI thread.
 */
package app.ui;

import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.SystemClock;

import com.talvenia.app.ConnectionService;
import com.talvenia.app.MainActivity;

import java.io.IOException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class SessionTask implements Runnable {
    public final int kind;
    public final int generation;
    public final ContextWrapper owner;

    /**
     * Constructor for the service jobs; both constructors only store their arguments, in different
     * parameter orders.
     */
    public SessionTask(int generation, ConnectionService service, int kind) {
        this.kind = kind;
        this.generation = generation;
        this.owner = service;
    }

    public SessionTask(ContextWrapper owner, int generation, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.generation = generation;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Network network = null;
        switch (kind) {
            case 0:
                {
                    // Measures the latency of the current session and reports it
                    int generation = this.generation;
                    ConnectionService service = (ConnectionService) this.owner;
                    // Measures only while this task's session is still current and connected and
                    // latency checks are on.
                    if (generation == service.generation && ConnectionService.state.equals("connected")
                            && ConnectionService.latencyChecks) {
                        Integer latency = EndpointHelper.Companion.measureTcpLatency(service.serverHost, service.serverPort, () -> true);
                        // Checked again after the blocking measurement, because a new session may
                        // have started meanwhile; a stale result is dropped.
                        if (generation == service.generation) {
                            ConnectionService.lastLatency = latency;
                            ConnectionService.latencyKnown = true;
                            PingReporter reporter = PingReporter.INSTANCE;
                            String server = service.currentServer;
                            long now = SystemClock.elapsedRealtime();
                            // The static sample state is changed only while holding the reporter's
                            // lock.
                            synchronized (reporter) {
                                Intrinsics.checkNotNullParameter(server, "server");
                                if (!StringsKt.isBlank(server)) {
                                    // A change of server clears the samples and restarts the
                                    // window at now, so samples from two servers never mix.
                                    if (!server.equals(PingReporter.currentServerId)) {
                                        PingReporter.samples.clear();
                                        PingReporter.currentServerId = server;
                                        PingReporter.windowStart = now;
                                    }
                                    // Only latencies from 1 to 5000 inclusive are kept as samples,
                                    // so 0, 6000 or null are dropped here even though lastLatency
                                    // still records them.
                                    if (latency != null && new kotlin.ranges.IntRange(1, 5000).contains(latency)) {
                                        PingReporter.samples.add(latency);
                                    }
                                }
                            }
                            // A null report means there is nothing to send on this run.
                            JSONObject report = reporter.buildReport(SystemClock.elapsedRealtime());
                            if (report != null) {
                                try {
                                    AccountClient api = service.api;
                                    if (api == null) {
                                        // An unset api throws Kotlin's uninitialized-property
                                        // exception, which the catch below swallows like any
                                        // request failure, so the report is dropped.
                                        Intrinsics.throwUninitializedPropertyAccessException("api");
                                        throw null;
                                    }
                                    AccountClient.requestWithDefaults(api, "/latency", "POST", report, 8);
                                } catch (Exception e) {}
                            }
                        }
                    }
                    return;
                }
            case 1:
                {
                    int generation = this.generation;
                    ConnectionService service = (ConnectionService) this.owner;
                    // Refreshes only a current, connected and unpaused session.
                    if (generation == service.generation && ConnectionService.state.equals("connected")
                            && !service.paused) {
                        service.refresh();
                    }
                    return;
                }
            case 2:
                {
                    ConnectionService service = (ConnectionService) this.owner;
                    int generation = this.generation;
                    // Passes the generation and a reason along without checking the generation
                    // here.
                    service.stopSession(generation, "lease expired");
                    return;
                }
            case 3:
                // Kinds 3 and 6 make the same shutdown call.
                ConnectionService.shutdown((ConnectionService) this.owner, this.generation, null, 6);
                return;
            case 4:
                {
                    ConnectionService service = (ConnectionService) this.owner;
                    int generation = this.generation;
                    try {
                        service.startTunnel(generation);
                    } catch (Exception e) {
                        // Start failures are reported only while this session is still current; a
                        // stale start fails silently.
                        if (generation == service.generation) {
                            service.fail(e);
                        }
                    }
                    return;
                }
            case 5:
                {
                    ConnectionService service = (ConnectionService) this.owner;
                    int generation = this.generation;
                    // retry runs while holding the service's monitor, so it does not overlap other
                    // code synchronized on the same service.
                    synchronized (service) {
                        service.retry(generation);
                    }
                    return;
                }
            case 6:
                ConnectionService.shutdown((ConnectionService) this.owner, this.generation, null, 6);
                return;
            default:
                {
                    MainActivity activity = (MainActivity) this.owner;
                    int generation = this.generation;
                    ConnectivityManager connectivityManager = activity.getSystemService(ConnectivityManager.class);
                    Object result;
                    // network is always null here, so a missing ConnectivityManager also counts as
                    // no active network.
                    if ((connectivityManager != null ? connectivityManager.getActiveNetwork() : network) == null) {
                        // With no network the fetch is not attempted; the skip time is recorded
                        // and an IOException failure is passed on instead.
                        activity.fetchSkippedAt = SystemClock.elapsedRealtime();
                        IOException e = new IOException("no network");
                        result = new kotlin.Result.Failure(e);
                    } else {
                        try {
                            // Any exception becomes a Result.Failure, so the UI side always
                            // receives a result.
                            result = activity.fetchAccountInfo();
                        } catch (Exception e) {
                            result = new kotlin.Result.Failure(e);
                        }
                    }
                    // The result goes to the UI thread together with the generation captured at
                    // creation.
                    activity.runOnUiThread(new SessionDataTask(generation, activity, result));
                    return;
                }
        }
    }
}
