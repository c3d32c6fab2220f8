/*
 * Runs the VPN session as an Android VpnService and carries it from start to end. onStartCommand
 * opens a session and queues a connect. connect asks the account service for a location's
 * settings, startTunnel opens the tunnel and starts the engine, and onEngineStarted marks the
 * session connected and starts its lease, stats and monitor timers. handleConnectError and
 * fail(int, String) send the session back into new connect attempts, while fail(Exception),
 * stopSession and onRevoke lead to endSession, which resets everything. The phase and status lines
 * are static volatile fields, so other classes can read them without holding the monitor.
 */
package com.talvenia.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import app.ui.AccountClient;
import app.ui.ConfigValidator;
import app.ui.ConnectAttempt;
import app.ui.ConnectTask;
import app.ui.ConnectionContext;
import app.ui.ConnectionStatus;
import app.ui.ConnectionTask;
import app.ui.Counts;
import app.ui.DeferredTask;
import app.ui.DeviceIdentity;
import app.ui.DeviceIdleReceiver;
import app.ui.DisconnectTask;
import app.ui.EndpointHelper;
import app.ui.FailureReason;
import app.ui.LocationCache;
import app.ui.ManagedState;
import app.ui.Message;
import app.ui.NetworkChangeCallback;
import app.ui.NetworkIdentity;
import app.ui.ServiceNetworkPath;
import app.ui.NetworkSnapshot;
import app.ui.NetworkWatcher;
import app.ui.Outcome;
import app.ui.ProbeResult;
import app.ui.ProbeStatus;
import app.ui.ProtectionStats;
import app.ui.Reading;
import app.ui.RecoveryPolicy;
import app.ui.ResumeHelper;
import app.ui.RollingSampler;
import app.ui.ScreenStateReceiver;
import app.ui.SecureVault;
import app.ui.ServerException;
import app.ui.ServiceTask;
import app.ui.SessionTask;
import app.ui.SessionDataTask;
import app.ui.SessionStateUpdater;
import app.ui.StatsLogger;
import app.ui.Ticket;
import app.ui.TileAction;
import app.ui.UiCallback;
import app.ui.VlessSettings;
import app.ui.VpnAction;
import app.ui.VpnHelper;
import app.ui.VpnUtils;

import com.talvenia.engine.Engine;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.text.StringsKt;
import org.json.JSONObject;

/**
 * The VPN connection service. A session runs from a CONNECT (or the system's always-on start)
 * until a DISCONNECT, a revoke or a failure that is not retried; the phase lives in {@code state}
 * ("disconnected", "connecting", "connected", "disconnecting") and the line below it in
 * {@code lastStatus}. {@code generation} moves on with every session, {@code currentAttempt} with
 * every connect attempt: tasks carry the value they were made with and do nothing once it moved.
 * Everything shared is guarded by this object's monitor.
 */
public final class ConnectionService extends VpnService {
    public static final String TAG = "TalveNia";
    public static final String CHANNEL = "connection";
    public static final int NOTIFICATION_ID = 1;

    /**
     * The running service, set at the end of onCreate and cleared in onDestroy; null while none is
     * running.
     */
    public static volatile ConnectionService instance;
    public static volatile String state = "disconnected";
    /**
     * Bumped by setState on every change, even when the new phase string equals the old one, so a
     * reader can tell that something changed.
     */
    public static volatile long stateVersion;
    public static volatile Message lastStatus = new Message(0, null, Collections.emptyList());
    public static volatile String activeLocation = "";
    // The location of the last failed connect while not connected ("" when none), for ConnectionStatus.
    public static volatile String statusDetail = "";
    public static volatile Object activeSession;
    public static volatile boolean alwaysOn;
    public static volatile boolean alwaysOnLockdown;
    public static volatile boolean latencyChecks = true;
    public static volatile Integer lastLatency;
    public static volatile boolean latencyKnown;
    public static volatile boolean healthChecksEnabled = true;
    // The routing mode handed to the engine: Engine.ModeSmart or Engine.ModeAll.
    public static volatile String routingMode = Engine.ModeSmart;
    public static volatile boolean engineFailed;
    public static volatile boolean activeCall;

    /**
     * Single-threaded, so connect attempts and tunnel starts queued here run one after another, in
     * the order they were queued.
     */
    public ExecutorService executor;
    public Executor delayedExecutor;
    /**
     * Takes the slower side work (disconnect clean-up, status updates, health checks) so that it
     * never holds up the connect queue.
     */
    public ExecutorService workExecutor;
    public ScheduledExecutorService scheduler;
    /**
     * Bumped when a session starts in onStartCommand and again when endSession runs. A task made
     * for an earlier value finds the value changed and returns without acting.
     */
    public int generation;
    /**
     * Bumped for each fresh attempt or move and by endSession. The network reply of a superseded
     * attempt is dropped after its request returns.
     */
    public int currentAttempt;
    public PowerManager.WakeLock renewLock;
    public SecureVault store;
    public LocationCache settings;
    public AccountClient api;
    public RecoveryPolicy recovery;
    public final AtomicLong networkEpoch = new AtomicLong();
    public final RollingSampler samples = new RollingSampler();

    public VlessSettings profile;
    public ParcelFileDescriptor tunInterface;
    /**
     * True only inside endSession, between the "disconnecting" and "disconnected" states.
     */
    public boolean stopping;
    /**
     * True from the start of a session in onStartCommand until endSession; most entry points
     * return early while it is false.
     */
    public boolean active;
    public boolean paused;
    public String serverIpv4;
    public String serverHost;
    public int serverPort;
    public String currentServer = "";
    public String requestedLocation = "";
    public String connectingLocation;
    public boolean resumed;
    /**
     * Always-on settings worked out by connect from the start reason, held until
     * takePendingSettings hands them out once and clears them.
     */
    public ManagedState pendingSettings;
    /**
     * Wall-clock milliseconds, compared with System.currentTimeMillis; 0 means the server gave no
     * lease, and then no expiry timer is set.
     */
    public long leaseExpiresAt;
    public String activeKey = "";
    public ConnectAttempt connectAttempt;

    public Future healthCheckTask;
    public boolean connecting;
    public Future<?> monitorFuture;
    public Object monitorState;
    public Future<?> reconnectFuture;
    public Future<?> retryFuture;
    public Future<?> statsFuture;
    public Future<?> leaseFuture;
    /**
     * Shared holders handed to each StatsLogger, so values survive when scheduleCheck replaces the
     * logger with a new one.
     */
    public ObjectRef udpStats = new ObjectRef();
    public ObjectRef preconnectStats = new ObjectRef();
    public Reading lastTraffic;
    public String lastSpeed = "";
    /**
     * Set when a lease renewal failed and cleared when one succeeds.
     */
    public boolean reconnectOnScreenOn;

    /**
     * Cleared and handed to a new NetworkWatcher for each session. The request in
     * registerCallbacks only matches networks that have internet and are not VPNs, so the tunnel
     * never appears here.
     */
    public final Set<Network> networks = Collections.newSetFromMap(new ConcurrentHashMap<>());
    public final Set<Network> capableNetworks = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Reset to true at the start of each session, before any network callback has reported.
     */
    public boolean networkAvailable = true;
    public boolean captivePortal;
    public long networkBackAt;
    public int retryCount;
    public int failureCount;
    public Exception lastError;
    public long lastAttemptAt;
    public long nextReconnectAt;
    public NetworkWatcher watcher;
    public NetworkChangeCallback changeCallback;
    public ScreenStateReceiver screenReceiver;
    public DeviceIdleReceiver idleReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // All three executors are created before instance is published at the end of this method,
        // so nothing reaching the service through instance can find them null.
        executor = Executors.newSingleThreadExecutor();
        workExecutor = Executors.newSingleThreadExecutor();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // Delayed work and scheduled work share the one scheduler thread.
        delayedExecutor = scheduler;
        renewLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "talvenia:lease");
        store = new SecureVault(this);
        settings = new LocationCache(this);
        api = new AccountClient(store);
        recovery = new RecoveryPolicy(new DeferredTask(0, this));
        applyLanguage();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts an always-on VPN with a null intent, so a null intent is treated as
        // a start without an action.
        String action = intent != null ? intent.getAction() : null;
        if ("DISCONNECT".equals(action)) {
            synchronized (this) {
                // A disconnect with no session only stops the service.
                if (!active) {
                    stopSelf();
                    return START_NOT_STICKY;
                }
                // Not behind a connect attempt that may be waiting on the network.
                scheduler.execute(new SessionTask(generation, this, 3));
            }
            return START_NOT_STICKY;
        }
        // Anything but CONNECT is the system's always-on start (action android.net.VpnService or
        // a null intent), which resumes the last location or Auto.
        VpnAction why;
        String location;
        if ("CONNECT".equals(action)) {
            // The "resume" extra marks a restart of a connection that was on before, which
            // mergeState treats differently from a fresh connect.
            why = intent.getBooleanExtra("resume", false) ? VpnAction.RESTART : VpnAction.CONNECT;
            location = intent.getStringExtra("location");
        } else {
            why = VpnAction.SYSTEM;
            location = ResumeHelper.getResumeLocation(this);
        }
        // A null location becomes "", which means Auto, where the server picks the location.
        String where = location == null ? "" : location;
        synchronized (this) {
            // A start while a session is already active keeps its generation and state. The
            // ConnectTask queued below then reaches connect, where an existing watcher turns it
            // into a move.
            if (!active) {
                generation++;
                active = true;
                requestedLocation = where;
                // Blank means Auto, so the location being connected stays unknown (null) until the
                // server's reply names one.
                connectingLocation = StringsKt.isBlank(where) ? null : where;
                ResumeHelper.setStatus(0);
                statusDetail = "";
                setState("connecting");
            }
            // Runs on every start, not only on the first, so that each start of the service gets a
            // foreground notification.
            startForeground(NOTIFICATION_ID, buildNotification());
            executor.execute(new ConnectTask(this, where, why.ordinal(), generation));
        }
        return START_NOT_STICKY;
    }

    /** Starts the session of {@code session} (queued by onStartCommand), or moves a running one. */
    public final void connect(int mode, long session, String location) {
        synchronized (this) {
            // Drops the request if a disconnect ended this session, or a newer start replaced it,
            // while the task sat in the queue.
            if (session != generation || !active) {
                return;
            }
            // currentSettings is null until the first connect of the session succeeds, so
            // mergeState gets no live settings on the first pass.
            pendingSettings = VpnUtils.mergeState(currentSettings(), VpnAction.values()[mode], ResumeHelper.loadAlwaysOnState(this));
            if (watcher != null) {
                // The session is already under way: a CONNECT to another location moves it.
                if (!location.equals(requestedLocation)) {
                    // Example: requestedLocation is "de", currentAttempt is 3 and a CONNECT for
                    // "nl" arrives. Attempt 4 is queued; connect(String, …) sees 4 > 3, takes it
                    // over and sets "nl". The reply to attempt 3 then fails the attempt !=
                    // currentAttempt check and is dropped. A CONNECT for the same location changes
                    // nothing.
                    executor.execute(new ConnectionTask(this, location, currentAttempt + 1));
                }
                return;
            }
            // Any start other than the customer's connect (the always-on start or a resume) counts
            // as resumed.
            resumed = mode != VpnAction.CONNECT.ordinal();
            networkAvailable = true;
            nextReconnectAt = 0L;
            retryCount = 0;
            failureCount = 0;
            lastError = null;
            // Network callbacks and receivers are registered once per session, here. After this,
            // watcher is non-null, and that is how the branch above recognises a session already
            // under way.
            registerCallbacks(generation);
            currentAttempt++;
            executor.execute(new ConnectionTask(currentAttempt, this, location));
        }
    }

    /**
     * One connect attempt: asks the server for a location's settings and hands them to
     * startTunnel. An attempt number above the current one starts a new attempt (a move).
     */
    public final void connect(String location, int attempt, Set excluded, int n) throws Exception {
        // Only the checks and counters run under the lock; the HTTP request below runs without it,
        // so it does not block other calls on this service while it waits.
        synchronized (this) {
            if (attempt < currentAttempt || !active) {
                return;
            }
            if (attempt > currentAttempt) {
                currentAttempt = attempt;
                requestedLocation = location;
                connectingLocation = StringsKt.isBlank(location) ? null : location;
                setState("connecting");
            }
            lastAttemptAt = SystemClock.elapsedRealtime();
            DeviceIdentity.runInBackground(this, new SessionStateUpdater(0, resumed));
        }
        JSONObject body = new JSONObject().put("platform", "android").put("protocol", "vless-reality").put("deviceName", Build.MODEL);
        // An empty location is Auto: the server picks one.
        if (!StringsKt.isBlank(location)) {
            body.put("location", location);
        }
        // The device id is sent when one is stored, and the one the reply returns is saved. The
        // vault is read again after the request so that the save does not overwrite changes made
        // while the request was running.
        String deviceId = store.readVaultJson().optString("deviceId");
        if (!StringsKt.isBlank(deviceId)) {
            body.put("deviceId", deviceId);
        }
        // The request is made once per attempt; any exception thrown here leaves this method, and
        // handling it is up to the caller.
        JSONObject reply = AccountClient.requestWithDefaults(api, "/connect", "POST", body, 8);
        JSONObject vault = store.readVaultJson();
        store.saveVaultJson(vault.put("deviceId", reply.optString("deviceId")));
        VlessSettings next = VpnUtils.parseServerConfig(reply.optJSONObject("config"));
        // Resolved before taking the lock again, so a slow lookup does not hold the monitor.
        String ipv4 = ConfigValidator.resolveIpv4(next.address);
        synchronized (this) {
            // Checked again because a move, a disconnect or a dropped connection may have happened
            // while the request was running.
            if (attempt != currentAttempt || !active) {
                return;
            }
            profile = next;
            serverIpv4 = ipv4;
            serverHost = ipv4;
            serverPort = next.port;
            currentServer = reply.optString("gatewayId");
            // The server's location replaces the requested one, so an Auto connect shows the
            // location the server chose.
            connectingLocation = reply.optString("location", location);
            JSONObject lease = reply.optJSONObject("lease");
            leaseExpiresAt = lease != null ? lease.optLong("localExpiresAtMs") : 0L;
            executor.execute(new SessionTask(generation, this, 4));
        }
    }

    /** Opens the tunnel once per session and (re)starts the engine on the current profile. */
    public final void startTunnel(int gen) throws Exception {
        synchronized (this) {
            // profile is null after endSession, so a late task after a disconnect does nothing.
            if (gen != generation || !active || profile == null) {
                return;
            }
            String config = ConfigValidator.buildConfig(profile, serverIpv4, routingMode, ProtectionStats.isBlockAdsEnabled(this));
            // Reused across engine restarts in the same session; endSession closes it and sets it
            // to null, so the next session builds a new one.
            if (tunInterface == null) {
                // The app itself stays outside the tunnel, so the engine's and the account
                // service's sockets go straight to the network.
                tunInterface = new Builder().setSession(getString(R.string.app_name)).setMtu(1500)
                        .addAddress("172.19.0.2", 30).addRoute("0.0.0.0", 0).addDnsServer(Engine.TunnelResolver)
                        .addDisallowedApplication(getPackageName()).establish();
                // establish returns null when the app is not prepared as the VPN, for example
                // after the customer revoked permission. The exception then ends the tunnel start.
                if (tunInterface == null) {
                    throw new IllegalStateException("VPN not permitted");
                }
            }
            // The cooldown is started before the engine restarts, and the pending health check is
            // cancelled, so a check made for the old engine does not judge the new one.
            recovery.startCooldown(SystemClock.elapsedRealtime());
            cancelPending();
            // Stopping first means only one engine is running when startVless is called, both when
            // the tunnel starts for the first time and on a reconnect.
            stopEngine();
            Engine.startVless(config, tunInterface.getFd());
            engineFailed = false;
            onEngineStarted(gen);
        }
    }

    public final synchronized void onEngineStarted(int gen) {
        if (gen != generation) {
            return;
        }
        // Refreshed on every engine start, so the recovery policy compares new probes with the
        // current engine epoch and network.
        recovery.snapshot = currentContext(gen);
        // Only the first engine start of a connect phase runs this block. A restart while the
        // state is already connected only refreshes the snapshot and the notification.
        if (!state.equals("connected")) {
            String location = connectingLocation == null ? "" : connectingLocation;
            activeLocation = location;
            activeSession = profile;
            connectingLocation = null;
            retryCount = 0;
            failureCount = 0;
            lastError = null;
            ResumeHelper.setStatus(0);
            statusDetail = "";
            // Records the location used on the current network under that network's key.
            activeKey = NetworkIdentity.INSTANCE.currentKey(this);
            settings.cacheLocation(activeKey, location);
            connectAttempt = EndpointHelper.Companion.newAttempt(this, location);
            EndpointHelper.storageInstance.recordAttempt(this, connectAttempt, Outcome.OK);
            // Saves what resume needs: the location asked for (which may be "" for Auto) and the
            // boot count, or -1 where the setting is unreadable.
            prefs().edit().putString("resume_location", requestedLocation)
                    .putInt("resume_boot", android.provider.Settings.Global.getInt(getContentResolver(), android.provider.Settings.Global.BOOT_COUNT, -1))
                    .apply();
            Log.i(TAG, "connected");
            DeviceIdentity.runInBackground(this, new UiCallback(location, currentServer, 8));
            setState("connected");
            scheduleLease(gen);
            scheduleCheck(gen);
            // The monitor is started only while the screen is on and none is running; endSession
            // cancels it.
            if (monitorFuture == null && getSystemService(PowerManager.class).isInteractive()) {
                startMonitor(gen);
            }
            scheduler.schedule(new SessionTask(gen, this, 0), 2L, TimeUnit.SECONDS);
            work(new ServiceTask(1, this));
        }
        updateNotification();
    }

    public final synchronized void onEngineError(int gen, String reason) {
        engineFailed = true;
        fail(gen, reason);
    }

    /** A failed attempt: retried after a pause while the error may go away, else the session ends. */
    public final synchronized void handleConnectError(String location, int attempt, Exception e, Set excluded) {
        // A late error from a superseded attempt, or from a session already ended, is ignored.
        if (attempt != currentAttempt || !active) {
            return;
        }
        Log.i(TAG, "connect: " + ResumeHelper.describeError(e));
        failureCount++;
        // Errors that cannot be retried end the session at once, and so does a sixth failure in a
        // row (failureCount is 6).
        if (!ResumeHelper.isRetryable(e) || failureCount > 5) {
            fail(e);
            return;
        }
        retryCount++;
        lastError = e;
        statusDetail = connectingLocation != null ? connectingLocation : location;
        ResumeHelper.setError(e);
        updateNotification();
        // The base delay doubles: failureCount 1 gives 2000 ms, 2 gives 4000, 3 gives 8000, 4
        // gives 16000, and 5 gives 32000, capped to 30000. scaleWithJitter then scales that base.
        // The same attempt number is kept, so the retry is not read as a move.
        retryFuture = scheduler.schedule(new ConnectionTask(attempt, this, location),
                EndpointHelper.scaleWithJitter(Math.min(30000L, 1000L << failureCount)), TimeUnit.MILLISECONDS);
    }

    /** Runs a waiting retry at once (a network came back or changed). */
    public final synchronized void retry(int gen) {
        // Only applies while a retry is pending and the state is still "connecting"; a retry that
        // already ran or was cancelled is left alone.
        if (gen != generation || !active || retryFuture == null || retryFuture.isDone() || !state.equals("connecting")) {
            return;
        }
        // cancel(false) does not interrupt a retry that has already started; the state check above
        // keeps this from running on top of one.
        retryFuture.cancel(false);
        retryFuture = null;
        // Retries the location that was asked for, so an Auto request stays Auto.
        executor.execute(new ConnectionTask(currentAttempt, this, requestedLocation));
    }

    public final FailureReason classifyFailure(String location, Exception e) {
        // Server errors named in retryableErrors count as the location being unavailable; other
        // server errors and I/O errors count as account-service trouble, and anything else as
        // OTHER.
        if (e instanceof ServerException) {
            return ConnectionStatus.retryableErrors.contains(((ServerException) e).errorName)
                    ? FailureReason.LOCATION_UNAVAILABLE : FailureReason.ACCOUNT_SERVICE;
        }
        return e instanceof IOException ? FailureReason.ACCOUNT_SERVICE : FailureReason.OTHER;
    }

    /** The session ends with this error shown. */
    public final synchronized void fail(Exception e) {
        if (!active) {
            return;
        }
        Log.i(TAG, "connect failed: " + ResumeHelper.describeError(e));
        lastStatus = new Message(0, e, Collections.emptyList());
        // Keeps the failed location for the status line after the session's fields are cleared.
        statusDetail = connectingLocation != null ? connectingLocation : requestedLocation;
        // forget is true, so the stored resume location is dropped. A DEVICE_REVOKED server error
        // is passed on as revoked to the disconnect clean-up.
        endSession(true, e instanceof ServerException && ((ServerException) e).errorName.equals("DEVICE_REVOKED"));
    }

    /** The live connection dropped for {@code reason}: the engine stops and the session reconnects. */
    public final synchronized void fail(int gen, String reason) {
        if (gen != generation || !active) {
            return;
        }
        Log.i(TAG, "connection dropped: " + reason);
        DeviceIdentity.reportReason(this, reason);
        // The tunnel stays open; only the engine stops. The location it was on becomes the
        // connecting one, so the status shows where it is reconnecting to.
        cancelPending();
        stopEngine();
        connectingLocation = activeLocation;
        activeLocation = "";
        setState("connecting");
        currentAttempt++;
        // failureCount is not reset here, so it keeps counting toward the limit in
        // handleConnectError until a connect succeeds.
        executor.execute(new ConnectionTask(currentAttempt, this, requestedLocation));
    }

    /** Ends the session of {@code gen}; a null reason is the customer's disconnect. */
    public final synchronized void stopSession(int gen, String reason) {
        if (gen != generation) {
            return;
        }
        if (reason != null) {
            Log.i(TAG, "session ended: " + reason);
            DeviceIdentity.reportReason(this, reason);
        }
        // Only the customer's disconnect (reason null) forgets the resume location; a session
        // ended with a reason keeps it stored.
        endSession(reason == null, false);
    }

    public static void shutdown(ConnectionService svc, int generation, Object reason, int mask) {
        // Bit 2 of mask forces a null reason, which makes this the customer's disconnect.
        svc.stopSession(generation, (mask & 2) != 0 ? null : (String) reason);
    }

    private void endSession(boolean forget, boolean revoked) {
        // generation and currentAttempt are bumped and active cleared first, before anything is
        // torn down, so every queued or running task fails its check from here on.
        stopping = true;
        setState("disconnecting");
        generation++;
        currentAttempt++;
        active = false;
        cancelPending();
        for (Future<?> future : new Future<?>[]{monitorFuture, reconnectFuture, retryFuture, statsFuture, leaseFuture}) {
            if (future != null) {
                future.cancel(false);
            }
        }
        monitorFuture = reconnectFuture = retryFuture = statsFuture = leaseFuture = null;
        unregisterCallbacks();
        // Matches the alarm set by setLeaseAlarm because leaseIntent builds the same broadcast
        // each time.
        getSystemService(AlarmManager.class).cancel(leaseIntent());
        // The engine is stopped before the tunnel descriptor it was given is closed.
        stopEngine();
        if (tunInterface != null) {
            try {
                tunInterface.close();
            } catch (IOException ignored) {
            }
        }
        tunInterface = null;
        profile = null;
        activeSession = null;
        activeLocation = "";
        connectingLocation = null;
        lastTraffic = null;
        lastSpeed = "";
        if (forget) {
            prefs().edit().remove("resume_location").remove("resume_boot").apply();
        }
        // Queued before state becomes "disconnected"; work drops it silently if the executor was
        // already shut down.
        work(new DisconnectTask(revoked, this));
        setState("disconnected");
        stopping = false;
        stopForeground(STOP_FOREGROUND_REMOVE);
        // stopping is cleared before the service stops, so a new start arriving later is not
        // treated as still inside this teardown.
        stopSelf();
    }

    @Override
    public void onRevoke() {
        synchronized (this) {
            if (active) {
                // The teardown is posted to the scheduler instead of run inside the system
                // callback; it carries the current generation.
                scheduler.execute(new SessionTask(generation, this, 6));
            }
        }
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            if (active) {
                // forget is false here, so the resume location survives the service being
                // destroyed.
                endSession(false, false);
            }
            instance = null;
        }
        // Shut down after the lock is released. Work submitted later is rejected; work catches
        // that and scheduleHealthCheck ignores it.
        executor.shutdown();
        workExecutor.shutdown();
        scheduler.shutdown();
        super.onDestroy();
    }

    public final synchronized boolean isSessionCurrent(int gen) {
        return gen == generation && active;
    }

    private void setState(String next) {
        state = next;
        stateVersion++;
        // Every caller of setState holds the monitor, so these writes never race one another.
        VpnHelper.checkSignature(this);
    }

    private static void stopEngine() {
        try {
            // Errors are ignored, so stopping is also harmless when no engine is running.
            Engine.stop();
        } catch (Exception ignored) {
        }
    }

    private void work(Runnable task) {
        try {
            workExecutor.execute(task);
        } catch (RejectedExecutionException ignored) {
        }
    }

    private android.content.SharedPreferences prefs() {
        return EndpointHelper.prefsInstance.getPrefs(this);
    }

    // ---- settings (the always-on and lockdown switches) ----

    public final synchronized ManagedState takePendingSettings() {
        // Returns the settings and clears them, so each pending value is handed out once; later
        // calls get null until connect stores new settings.
        ManagedState pending = pendingSettings;
        pendingSettings = null;
        return pending;
    }

    public final ManagedState currentSettings() {
        // Null until the session's first successful connect sets activeSession, and again after
        // endSession.
        return activeSession != null ? new ManagedState(alwaysOn, alwaysOnLockdown) : null;
    }

    public final void applySettings(ManagedState next) {
        alwaysOn = next.systemManaged;
        alwaysOnLockdown = next.lockdown;
        // Persisted, so the switches survive the service being restarted.
        prefs().edit().putBoolean("always_on", next.systemManaged).putBoolean("always_on_lockdown", next.lockdown).apply();
        VpnHelper.checkSignature(this);
    }

    // ---- status, checks and health ----

    public final void updateStatus(int gen) {
        // A stale generation does nothing, so an update for an ended session neither reposts the
        // notification nor signals listeners.
        if (gen == generation) {
            updateNotification();
            VpnHelper.checkSignature(this);
        }
    }

    public final void refresh() {
        updateStatus(generation);
    }

    /** Called by StatsLogger on every connected run: records the blocked counts and queues the status update. */
    public final void publishStatus(int gen, boolean force) {
        try {
            // Blocked counts are read and recorded whenever they parse; any error is swallowed so
            // that one bad read does not stop the periodic logger.
            Counts counts = ProtectionStats.parseCounts(Engine.takeBlocked());
            if (counts != null) {
                ProtectionStats.recordCounts(this, counts);
            }
        } catch (Exception ignored) {
        }
        work(new ServiceTask(1, this));
    }

    public final synchronized void scheduleCheck(int gen) {
        if (gen != generation) {
            return;
        }
        // Replaces any running stats logger, so each session has at most one.
        if (statsFuture != null) {
            statsFuture.cancel(false);
        }
        Long last = recovery.lastAttemptAt;
        // The interval is 2 s during a call, 5 s when there has been no recovery attempt or the
        // last one was under 600000 ms (10 minutes) ago, and 15 s otherwise. Example: the last
        // attempt was 12 minutes ago and there is no call, so the interval is 15 s.
        long interval = activeCall ? 2L : last == null || SystemClock.elapsedRealtime() - last < 600000L ? 5L : 15L;
        statsFuture = scheduler.scheduleWithFixedDelay(new StatsLogger(this, gen, udpStats, preconnectStats, interval),
                interval, interval, TimeUnit.SECONDS);
    }

    /** Starts a tunnel health check when the recovery policy hands out a ticket. */
    public final synchronized void scheduleHealthCheck(int gen) {
        // Runs only while connected, and only when no check is already running.
        if (gen != generation || !state.equals("connected") || healthCheckTask != null && !healthCheckTask.isDone()) {
            return;
        }
        recovery.snapshot = currentContext(gen);
        // A null ticket means the policy allows no check now, for example during the cooldown
        // started when the engine starts.
        Ticket ticket = recovery.nextAttempt(SystemClock.elapsedRealtime(), false);
        if (ticket == null) {
            return;
        }
        try {
            healthCheckTask = workExecutor.submit(new SessionDataTask(gen, this, ticket));
        } catch (RejectedExecutionException ignored) {
        }
    }

    public final synchronized void cancelPending() {
        if (healthCheckTask != null) {
            healthCheckTask.cancel(false);
        }
        healthCheckTask = null;
    }

    /**
     * Every exception from the probe is caught, so a failed probe still returns a result to the
     * caller.
     */
    public static ProbeResult probe(int endpoint, ConnectionService svc, Ticket ticket) {
        ProbeResult result = null;
        try {
            result = VpnUtils.parseTelemetry(Engine.probeHealth(5000L, endpoint));
        } catch (Exception ignored) {
        }
        // An unreadable answer matches no attempt (epoch -1), so the policy ignores it.
        return result != null ? result : new ProbeResult(-1L, endpoint, ProbeStatus.INVALID, 0L);
    }

    public final synchronized void startMonitor(int gen) {
        // Runs at once and then every 2 s after each run ends, until endSession cancels it.
        monitorFuture = scheduler.scheduleWithFixedDelay(new SessionDataTask(gen, this, getSystemService(PowerManager.class)), 0L, 2L, TimeUnit.SECONDS);
    }

    private ConnectionContext currentContext(int gen) {
        NetworkSnapshot network = currentNetwork();
        // The network path is null when no underlying network is known; networkEpoch is read at
        // the same moment as the engine epoch.
        return new ConnectionContext(gen, Engine.epoch(), network != null ? new ServiceNetworkPath(network.id, captivePortal) : null, networkEpoch.get());
    }

    /** The underlying (non-VPN) network, or null. */
    public final NetworkSnapshot currentNetwork() {
        // The loop returns on its first element; with several networks, which one is picked
        // follows the set's iteration order.
        for (Network network : networks) {
            return new NetworkSnapshot(network.getNetworkHandle());
        }
        return null;
    }

    public final Message describeStatus() {
        // Builds the status from lastError, which a retryable connect error sets and a successful
        // connect clears.
        return new Message(0, lastError, Collections.emptyList());
    }

    // ---- lease ----

    /** Renews the server-side lease; a failure is retried by the alarm and on the next screen-on. */
    public final void renewLease(boolean withLock) {
        int gen;
        synchronized (this) {
            // Only a connected session renews; the generation is captured so a reply that arrives
            // after the session changed is discarded.
            if (!active || !state.equals("connected")) {
                return;
            }
            gen = generation;
        }
        try {
            String deviceId = store.readVaultJson().optString("deviceId");
            // The request runs without the lock; a reply with no lease sets leaseExpiresAt to 0,
            // and then scheduleLease sets no new timer.
            JSONObject lease = AccountClient.requestWithDefaults(api, "/lease", "POST", new JSONObject().put("deviceId", deviceId), 8).optJSONObject("lease");
            synchronized (this) {
                if (gen == generation) {
                    reconnectOnScreenOn = false;
                    leaseExpiresAt = lease != null ? lease.optLong("localExpiresAtMs") : 0L;
                    scheduleLease(gen);
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "lease renewal: " + ResumeHelper.describeError(e));
            synchronized (this) {
                if (gen == generation) {
                    reconnectOnScreenOn = true;
                    // Retried by the alarm in 60 s; a later success moves the alarm on again
                    // through scheduleLease.
                    setLeaseAlarm(System.currentTimeMillis() + 60000L);
                }
            }
        }
    }

    /** The session ends when the lease runs out; the alarm renews it halfway there. */
    private void scheduleLease(int gen) {
        if (leaseFuture != null) {
            leaseFuture.cancel(false);
        }
        leaseFuture = null;
        // With no lease (0), the previous timer has still been cancelled above, so no expiry is
        // pending.
        if (leaseExpiresAt <= 0L) {
            return;
        }
        long left = Math.max(0L, leaseExpiresAt - System.currentTimeMillis());
        leaseFuture = scheduler.schedule(new SessionTask(gen, this, 2), left, TimeUnit.MILLISECONDS);
        // Example: 40 minutes left means the session ends in 40 minutes unless renewed, and the
        // renewal alarm fires in 20. A successful renewal replaces both.
        setLeaseAlarm(System.currentTimeMillis() + left / 2);
    }

    private void setLeaseAlarm(long atMs) {
        // Allowed while idle, so the renewal still fires in doze mode; setting it again with the
        // same intent replaces the alarm set before.
        getSystemService(AlarmManager.class).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, leaseIntent());
    }

    private PendingIntent leaseIntent() {
        // Request code 0 and the same component every time, so each call yields a matching intent;
        // that lets a new alarm replace the old one and the cancel in endSession find it.
        return PendingIntent.getBroadcast(this, 0, new Intent(this, LeaseAlarm.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // ---- callbacks and receivers of a session ----

    private void registerCallbacks(int gen) {
        // The sets are shared with the new watcher and may still hold networks from an earlier
        // session, so they are emptied first.
        networks.clear();
        capableNetworks.clear();
        watcher = new NetworkWatcher(networks, this, gen, capableNetworks);
        changeCallback = new NetworkChangeCallback(gen, this);
        NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build();
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        // Both callbacks are registered with the same request; both carry the session's
        // generation.
        connectivity.registerNetworkCallback(request, watcher);
        connectivity.registerNetworkCallback(request, changeCallback);
        screenReceiver = new ScreenStateReceiver(gen, this);
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen and idle broadcasts come from the system, so the receivers do not need to be
        // exported to other apps.
        registerReceiver(screenReceiver, screen, Context.RECEIVER_NOT_EXPORTED);
        idleReceiver = new DeviceIdleReceiver(getSystemService(PowerManager.class), this);
        // Published as a static field while the session lasts, and cleared again in
        // unregisterCallbacks.
        DeviceIdentity.connectionMonitor = idleReceiver;
        registerReceiver(idleReceiver, new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED), Context.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterCallbacks() {
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        // Each unregister error is ignored, so one callback that is already gone does not stop the
        // rest from being removed.
        for (ConnectivityManager.NetworkCallback callback : new ConnectivityManager.NetworkCallback[]{watcher, changeCallback}) {
            if (callback != null) {
                try {
                    connectivity.unregisterNetworkCallback(callback);
                } catch (Exception ignored) {
                }
            }
        }
        for (android.content.BroadcastReceiver receiver : new android.content.BroadcastReceiver[]{screenReceiver, idleReceiver}) {
            if (receiver != null) {
                try {
                    unregisterReceiver(receiver);
                } catch (Exception ignored) {
                }
            }
        }
        watcher = null;
        changeCallback = null;
        screenReceiver = null;
        idleReceiver = null;
        DeviceIdentity.connectionMonitor = null;
    }

    // ---- notification ----

    /** Names the notification channel in the app's language. */
    public final void applyLanguage() {
        // Creating a channel that already exists under the same ID only updates its name, so
        // calling this again after a language change renames it.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, VpnUtils.getLocalizedString(this, R.string.app_name), NotificationManager.IMPORTANCE_LOW));
    }

    public final void updateNotification() {
        // Nothing is posted once the state is "disconnected", so the notification removed by
        // stopForeground does not reappear.
        if (!state.equals("disconnected")) {
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        String phase = state;
        // Both "disconnecting" and "disconnected" show the disconnected title.
        int title = phase.equals("connected") ? R.string.status_connected : phase.equals("connecting") ? R.string.connecting : R.string.status_disconnected;
        String text = ResumeHelper.describeState(this, lastStatus);
        // When the status text is blank, the notification shows the last speed text instead.
        return new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(VpnUtils.getLocalizedString(this, title))
                .setContentText(StringsKt.isBlank(text) ? lastSpeed : text)
                .setOngoing(true).setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, VpnHelper.buildIntent(this, TileAction.OPEN_APP), PendingIntent.FLAG_IMMUTABLE))
                .build();
    }
}
