/*
 * Runs one of three jobs selected by mode, each checking the id it was built with against live
 * state and skipping outdated work. Mode 0 samples this app's traffic counters and refreshes the
 * connection notification when the speed text changes. Mode 1 health-checks the tunnel: it probes
 * the active endpoint, probes the other one only if needed, lets the service's RecoveryPolicy
 * judge the result and may fail the session. Mode 2 applies an account fetch result to
 * MainActivity, updating cached data or reacting to sign-in failures.
 */
package app.ui;

import android.content.ContextWrapper;
import android.net.TrafficStats;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.talvenia.app.ConnectionService;
import com.talvenia.app.MainActivity;
import com.talvenia.app.R;

import java.util.Locale;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class SessionDataTask implements Runnable {
    /**
     * context holds the ConnectionService in modes 0 and 1 and the MainActivity in mode 2; data
     * holds the matching PowerManager, Ticket or fetch result.
     */
    public final ContextWrapper context;
    public final Object data;
    public final int mode;
    /**
     * In modes 0 and 1 this is the service session the job belongs to; in mode 2 it is compared
     * with signInGeneration.
     */
    public final int sessionId;

    public SessionDataTask(int sessionId, ConnectionService svc, PowerManager pm) {
        this.mode = 0;
        this.sessionId = sessionId;
        this.context = svc;
        this.data = pm;
    }

    public SessionDataTask(int sessionId, ConnectionService svc, Ticket ticket) {
        this.mode = 1;
        this.context = svc;
        this.data = ticket;
        this.sessionId = sessionId;
    }

    public SessionDataTask(int sessionId, MainActivity activity, Object result) {
        this.mode = 2;
        this.context = activity;
        this.sessionId = sessionId;
        this.data = result;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                int watchdogSessionId = this.sessionId;
                ConnectionService svc = (ConnectionService) this.context;
                PowerManager power = (PowerManager) this.data;
                // Sampling requires the job's session to still be the service generation, the
                // state to be connected and the screen to be interactive.
                if (watchdogSessionId == svc.generation
                        && ConnectionService.state.equals("connected")
                        && power.isInteractive()) {
                    // Byte totals for this app's uid are read with an elapsedRealtime timestamp,
                    // so computeSpeed has both to compare against lastTraffic.
                    int uid = android.os.Process.myUid();
                    Reading next = new Reading(TrafficStats.getUidRxBytes(uid), TrafficStats.getUidTxBytes(uid),
                            SystemClock.elapsedRealtime());
                    kotlin.Pair rates = VpnUtils.computeSpeed(svc.lastTraffic, next);
                    // The new reading becomes the baseline for the next sample whether or not a
                    // rate came out.
                    svc.lastTraffic = next;
                    String speedText;
                    // A null pair yields empty text; otherwise the text reads like "↓ <down> · ↑
                    // <up>", formatted with the service's locale.
                    if (rates == null) {
                        speedText = null;
                    } else {
                        long downRate = ((Number) rates.getFirst()).longValue();
                        long upRate = ((Number) rates.getSecond()).longValue();
                        Locale locale = VpnUtils.getLocale(svc);

                        speedText = "↓ " + VpnUtils.formatRate(downRate, locale) + " · ↑ " + VpnUtils.formatRate(upRate, locale);
                    }

                    if (speedText == null) {
                        speedText = "";
                    }

                    // The notification is rebuilt only when the speed text differs from the last
                    // one and describeState returns blank text for lastStatus; otherwise only
                    // lastSpeed is stored.
                    if (!speedText.equals(svc.lastSpeed)) {
                        svc.lastSpeed = speedText;

                        if (StringsKt.isBlank(ResumeHelper.describeState(svc, ConnectionService.lastStatus))) {
                            svc.updateNotification();
                        }
                    }
                } else {
                    // Clearing the baseline means the next sample is not compared against a
                    // reading taken before the pause.
                    svc.lastTraffic = null;
                }
                break;
            }
            case 1: {
                ConnectionService svc = (ConnectionService) this.context;
                Ticket ticket = (Ticket) this.data;
                int watchdogSessionId = this.sessionId;

                // The finally block clears connecting under the service lock on every exit,
                // including stale tickets and exceptions thrown by a probe.
                try {
                    boolean leftCurrent;
                    // The lock is held only around state checks and updates while both probes run
                    // outside it, so the session and ticket are re-checked after each probe.
                    synchronized (svc) {
                        leftCurrent = svc.isSessionCurrent(watchdogSessionId) && svc.recovery.isCurrent(ticket);
                    }
                    if (leftCurrent) {
                        ProbeResult primaryProbe = ConnectionService.probe(ticket.endpoint, svc, ticket);
                        boolean needsBackgroundProbe;
                        synchronized (svc) {
                            // The second probe needs the session and ticket still current, a
                            // primary result that RecoveryPolicy.matchesAttempt accepts for this
                            // attempt, and a primary status flagged needsRecovery; 1 - endpoint
                            // picks the other of endpoints 0 and 1.
                            needsBackgroundProbe = svc.isSessionCurrent(watchdogSessionId)
                                    && svc.recovery.isCurrent(ticket)
                                    && RecoveryPolicy.matchesAttempt(ticket, primaryProbe, ticket.endpoint)
                                    && primaryProbe.status.needsRecovery;
                        }
                        // The other endpoint is only probed when the active one looks unhealthy
                        ProbeResult backgroundProbe = needsBackgroundProbe
                                ? ConnectionService.probe(1 - ticket.endpoint, svc, ticket)
                                : null;
                        synchronized (svc) {
                            if (svc.isSessionCurrent(watchdogSessionId) && svc.recovery.isCurrent(ticket)) {
                                // evaluate combines both probes and the current time into a
                                // RecoveryState; a RECOVER verdict is confirmed below before it is
                                // acted on.
                                RecoveryState state = svc.recovery.evaluate(ticket, primaryProbe,
                                        backgroundProbe, SystemClock.elapsedRealtime());
                                String backgroundLabel;
                                // The log falls back to unused and 0 ms when there was no second
                                // probe; for example, a primary taking 140 ms logs
                                // "<label>/unused, 140/0 ms".
                                if (backgroundProbe == null || (backgroundLabel = backgroundProbe.status.label) == null) {
                                    backgroundLabel = "unused";
                                }
                                String statuses = primaryProbe.status.label + "/" + backgroundLabel;
                                long backgroundMs = backgroundProbe != null ? backgroundProbe.elapsedMs : 0L;
                                String timings = primaryProbe.elapsedMs + "/" + backgroundMs;
                                if (state == RecoveryState.RECOVER) {
                                    RecoveryPolicy policy = svc.recovery;
                                    long elapsedNow = SystemClock.elapsedRealtime();
                                    // RECOVER stands only if policy.recovering names this ticket
                                    // and the ticket is still live; otherwise it becomes IGNORED,
                                    // which also skips the recovery steps further down.
                                    if (!Intrinsics.areEqual(policy.recovering, ticket)) {
                                        state = RecoveryState.IGNORED;
                                    } else {
                                        // recovering is cleared once matched, so this ticket
                                        // cannot confirm another recovery unless recovering is set
                                        // again.
                                        policy.recovering = null;
                                        if (!policy.isLive(ticket)) {
                                            state = RecoveryState.IGNORED;
                                        } else {
                                            policy.recoveryCount++;
                                            // A confirmed recovery bumps the count, records the
                                            // attempt time and blocks further recovery until
                                            // 120000 ms (two minutes) after elapsedNow.
                                            policy.recoveryBlockedUntil = elapsedNow + 120000L;
                                            policy.lastAttemptAt = elapsedNow;
                                        }
                                    }
                                }
                                // The state is logged in lower case; for example, WAIT becomes
                                // wait.
                                String outcome = state.name().toLowerCase(Locale.ROOT);

                                Log.i("TalveNia", "tunnel health: " + statuses + ", " + timings + " ms, " + outcome);

                                Message current = ConnectionService.lastStatus;
                                Intrinsics.checkNotNullParameter(current, "now");
                                Message updated;
                                // WAIT over a plain status (id 0, no error) shows the
                                // checking-connection message, and HEALTHY clears that message
                                // back to id 0 while leaving any other status alone. When neither
                                // applies, updated stays null and the notification is not touched.
                                if (state == RecoveryState.WAIT && current.id == 0 && current.error == null) {
                                    updated = new Message(R.string.checking_connection_live, null, 6);
                                } else if (state == RecoveryState.HEALTHY
                                        && current.id == R.string.checking_connection_live) {
                                    updated = new Message(0, null, 6);
                                } else {
                                    updated = null;
                                }
                                if (updated != null) {
                                    ConnectionService.lastStatus = updated;
                                    svc.updateNotification();
                                }
                                ProbeStatus pairStatus = primaryProbe.status;
                                ProbeStatus backgroundStatus = backgroundProbe != null ? backgroundProbe.status : null;
                                // The reported status is OK if either probe succeeded and
                                // otherwise the primary status; for example, a failed primary with
                                // an OK second probe reports OK.
                                ProbeStatus jobStatus = pairStatus == ProbeStatus.OK || backgroundStatus == ProbeStatus.OK
                                        ? ProbeStatus.OK
                                        : pairStatus;
                                DeviceIdentity.runInBackground(svc, new PayloadFunction(1, jobStatus));
                                if (state == RecoveryState.RECOVER) {
                                    ProbeStatus degraded = ProbeStatus.QUALITY_DEGRADED;
                                    // When neither probe shows QUALITY_DEGRADED, the connect
                                    // attempt is recorded as a FAIL; a degraded result instead
                                    // adds a timestamped sample for the current network under the
                                    // sampler's own lock.
                                    if (primaryProbe.status != degraded
                                            && (backgroundProbe != null ? backgroundProbe.status : null) != degraded) {
                                        EndpointHelper.storageInstance.recordAttempt(svc, svc.connectAttempt, Outcome.FAIL);
                                    } else {
                                        RollingSampler samples = svc.samples;
                                        NetworkSnapshot network = svc.currentNetwork();
                                        Long networkId = network != null ? network.id : null;
                                        long now = SystemClock.elapsedRealtime();
                                        synchronized (samples) {
                                            samples.record(networkId, now);
                                            samples.samples.addLast(now);
                                        }
                                    }

                                    // Every confirmed recovery then resets the location cache for
                                    // the current network, stores an empty location for the active
                                    // key and fails the session.
                                    LocationCache cache = svc.settings;
                                    NetworkSnapshot network = svc.currentNetwork();
                                    cache.resetCache(network != null ? network.id : null);
                                    svc.settings.cacheLocation(svc.activeKey, "");
                                    svc.fail(watchdogSessionId, "tunnel health failed twice");
                                }
                            }
                        }
                    }
                } finally {
                    synchronized (svc) {
                        svc.connecting = false;
                    }
                }
                break;
            }
            default: {
                MainActivity mainActivity = (MainActivity) this.context;
                int requestId = this.sessionId;
                Object result = this.data;
                // fetching is cleared before the staleness check, so a stale or dropped result
                // still ends the fetch.
                mainActivity.fetching = false;
                // The result is applied only while the activity is alive, the app is signed in and
                // signInGeneration still equals the id captured when the fetch started. Anything else is
                // a stale fetch.
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()
                        && mainActivity.signedIn && requestId == mainActivity.signInGeneration) {
                    boolean failed = result instanceof kotlin.Result.Failure;
                    if (!failed) {
                        JSONObject info = (JSONObject) result;

                        mainActivity.hasLoadError = false;
                        mainActivity.checkingAgain = false;
                        JSONObject currentAccount = mainActivity.accountJson;
                        String previous = currentAccount != null ? currentAccount.toString() : null;
                        // Account data is compared by its JSON text; an identical response leaves
                        // the cache and the screen unchanged.
                        String latest = info.toString();
                        Intrinsics.checkNotNullExpressionValue(latest, "toString(...)");

                        if (!Intrinsics.areEqual(previous, latest)) {
                            mainActivity.cacheAccountData(info);
                            // callbackPending is set even when the refresh is deferred, so a
                            // deferred refresh is still marked as pending.
                            mainActivity.callbackPending = true;

                            if (!mainActivity.shouldDeferRefresh()) {
                                mainActivity.refreshKeepingScroll();
                            }
                        }
                    }

                    Throwable cause = failed ? ((kotlin.Result.Failure) result).exception : null;
                    if (cause != null) {
                        Exception exception;
                        if (cause instanceof Exception) {
                            exception = (Exception) cause;
                        } else {
                            exception = null;
                        }

                        if (exception == null) {
                            exception = new Exception(cause);
                        }

                        // Every failure, whatever its kind, resets retryBackoffMs from a 5000 ms
                        // base through scaleWithJitter.
                        mainActivity.retryBackoffMs = EndpointHelper.scaleWithJitter(5000L);

                        // A revoked device maps to REMOVED, a 401 ServerException to SIGN_IN and
                        // anything else to QUIET; for example, a ServerException with status 500
                        // is QUIET.
                        FailureAction action = exception instanceof DeviceRevokedException
                                ? FailureAction.REMOVED
                                : exception instanceof ServerException && ((ServerException) exception).status == 401
                                        ? FailureAction.SIGN_IN
                                        : FailureAction.QUIET;
                        switch (action) {
                            case REMOVED: {
                                mainActivity.accountJson = null;
                                mainActivity.rebuildScreen(null);
                                break;
                            }
                            // SIGN_IN drops the account and rebuilds the screen with an INFO
                            // notice built from VpnUtils.errorMessage.
                            case SIGN_IN: {
                                mainActivity.accountJson = null;
                                String message = VpnUtils.errorMessage(mainActivity, exception);
                                mainActivity.rebuildScreen(new common.Notice(NoticeLevel.INFO, message, 0));
                                break;
                            }
                            case QUIET: {
                                // Quiet failures do nothing while account data is loaded.
                                if (mainActivity.accountJson == null) {

                                    // Only the first quiet failure refreshes. After it,
                                    // hasLoadError is true and checkingAgain false, so repeats
                                    // stay silent until one of them changes.
                                    boolean showDialog = (mainActivity.hasLoadError && !mainActivity.checkingAgain) ? false : true;
                                    mainActivity.hasLoadError = true;
                                    mainActivity.checkingAgain = false;
                                    if (showDialog) {
                                        mainActivity.callbackPending = true;

                                        if (!mainActivity.shouldDeferRefresh()) {
                                            mainActivity.refreshKeepingScroll();
                                        }
                                    }
                                }
                                break;
                            }
                            default: {
                                throw new kotlin.NoWhenBranchMatchedException();
                            }
                        }
                    }
                }
                break;
            }
        }
    }
}
