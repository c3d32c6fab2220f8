/*
 * Runs the app's single screen and switches it between the sign-in screen and the signed-in views,
 * which are rebuilt from scratch out of the fields each time. Account data, network changes,
 * latency probes, the map's place lookup and updates are worked out on the background executor or
 * on raw threads, then handed back to the main thread through mainHandler or runOnUiThread. Shared
 * state lives in the account JSON, ConnectionService's static state, the latency maps keyed by
 * location id and the network-path epoch in connectionHolder. A worker may read the API client
 * only after readyLatch has been counted down. Each sign-in bumps signInGeneration, and every spot
 * lookup bumps spotGeneration, so each async result carries the number that was current when its
 * work started.
 */
package com.talvenia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import app.ui.AccountClient;
import app.ui.ActionClickListener;
import app.ui.MainActivityClickListener;
import app.ui.PrimaryButtonListener;
import app.ui.ActionHandler;
import app.ui.FlaggedActionHandler;
import app.ui.ActivityTask;
import app.ui.Animations;
import app.ui.Answer;
import app.ui.ScreenClickHandler;
import app.ui.ConnectionIndicator;
import app.ui.ConnectionState;
import app.ui.ConnectionStatus;
import app.ui.Counts;
import app.ui.DataUsageLabelUpdater;
import app.ui.DayEntry;
import app.ui.DialogShowListener;
import app.ui.EndpointHelper;
import app.ui.FileEntry;
import app.ui.FallbackEvent;
import app.ui.FlagView;
import app.ui.FontSpans;
import app.ui.HashingState;
import app.ui.ImageHolder;
import app.ui.ImagePickerTask;
import app.ui.InfoProvider;
import app.ui.InitialAvatar;
import app.ui.InsetsListener;
import app.ui.LatestValueHolder;
import app.ui.LayoutSyncListener;
import app.ui.LocationProbeTask;
import app.ui.LogoutTask;
import app.ui.LongBox;
import app.ui.MapScene;
import app.ui.MainActionHandler;
import app.ui.MainActivityTask;
import app.ui.ModeClickListener;
import app.ui.MotionOverlayView;
import app.ui.NetworkPath;
import app.ui.NetworkSpotParser;
import app.ui.ActivityNetworkWatcher;
import app.ui.PeriodicTask;
import app.ui.SpeedSample;
import app.ui.UpdateIdle;
import app.ui.ProbeRow;
import app.ui.UpdateState;
import app.ui.QrScanner;
import app.ui.ReportBuilder;
import app.ui.RequirementLevel;
import app.ui.ResumeHelper;
import app.ui.Round;
import app.ui.ScrollListener;
import app.ui.ScrollOnPreDraw;
import app.ui.SecureVault;
import app.ui.ServerListAdapter;
import app.ui.ServiceBundle;
import app.ui.SessionTask;
import app.ui.SignalBarsView;
import app.ui.SignInScreen;
import app.ui.StateHolder;
import app.ui.ThemeMode;
import app.ui.DownloadProgress;
import app.ui.TrafficGraph;
import app.ui.UiTask;
import app.ui.UpdateChecker;
import app.ui.UpdateDialog;
import app.ui.UpdateInfo;
import app.ui.UsageLine;
import app.ui.ViewFactory;
import app.ui.VpnHelper;
import app.ui.VpnUtils;
import app.ui.ApiCallbackBase;
import app.ui.BridgeFunction;
import app.ui.ProgressRing;
import app.ui.ProtectionStats;
import app.ui.QuantityFormatter;
import app.ui.SummaryMapper;
import app.ui.ToggleChangeListener;
import app.ui.TrafficChartView;
import common.Notice;
import host.HostRef;

import java.io.File;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's one screen: the sign-in screen while signed out, otherwise the home screen (status,
 * connect button, location, usage, speed and map) and the account page (screenMode 1). Fields are
 * public because the app's task and listener classes read and write them directly.
 */
public class MainActivity extends Activity {
    /**
     * The speed sampler PeriodicTask fills once a second: context is the traffic counter
     * (InfoProvider 4), store the last minute of samples and api the previous reading.
     */
    public static final ServiceBundle speedSampler = new ServiceBundle(new InfoProvider(4));

    /**
     * Holds the session vault. cacheAccountData reads its userId, and onDeviceRemoved drops the
     * token while locked on this object. The launch task sets it together with api.
     */
    public SecureVault store;
    /**
     * Set by the launch task. refreshAccount does nothing while it is null, and worker code
     * reaches it through readyApi, which first waits on readyLatch.
     */
    public AccountClient api;
    /**
     * Counted down once the launch task has made store and api. Waiting on it from the main thread
     * would hold the UI until launch finishes, so readyApi is meant for worker threads only.
     */
    public final CountDownLatch readyLatch = new CountDownLatch(1);
    public ViewFactory ui;
    public Handler mainHandler;
    /**
     * A cached pool that grows as needed. onDestroy calls shutdownNow, which interrupts running
     * tasks; any execute call after that is rejected.
     */
    public ExecutorService backgroundExecutor;

    /**
     * Guards refreshAccount, autoConnect, the disconnect intent and the network retries.
     * rebuildScreen clears it.
     */
    public boolean signedIn;
    public SignInScreen signInScreen;
    public String statusText = "";
    public Bundle savedState;
    public JSONObject accountJson;
    /**
     * Incremented by each rebuildScreen. SessionTask and LocationProbeTask get the value current
     * when they started, so their results can be told apart from those of a later session.
     */
    public int signInGeneration;
    /**
     * True from the start of an account fetch. While it is set, refreshAccount returns early;
     * rebuildScreen resets it.
     */
    public boolean fetching;
    public boolean hasLoadError;
    public boolean checkingAgain;
    /**
     * Compared with lastFetchAt by refetchAccountIfStale. A skip recorded after the last fetch
     * start makes a validated network trigger a forced fetch.
     */
    public long fetchSkippedAt;
    /**
     * The minimum gap between unforced fetches while hasLoadError is set, in place of the usual
     * minute. refreshAccount zeroes it when called with second set.
     */
    public long retryBackoffMs;
    /**
     * Device id to its row on the account page, filled by buildAccount. buildScreen clears it
     * before every rebuild.
     */
    public final Map<String, View> deviceRows = new HashMap<>();
    public QrScanner scanner;

    /**
     * 0 shows the home screen and any other value the account page. ModeClickListener sets it;
     * rebuildScreen resets it to 0.
     */
    public int screenMode;
    /**
     * Any nonzero value hides the "try another location" row, because suggestsOtherLocation then
     * resolves no subtitle.
     */
    public int suggestionDismissed;
    public ConnectionIndicator connectButton;
    public View mainLayout;
    public View bottomBar;
    public View anchorView;
    public View toastView;
    public TrafficGraph statsLayout;
    public View suggestionRow;
    public TextView footerText;
    public ThemeMode themeMode = ThemeMode.SYSTEM;
    /**
     * Set when a needed rebuild was held back by a touch, and cleared by buildScreen once a
     * rebuild happens.
     */
    public boolean callbackPending;
    /**
     * True between onResume and onPause. updateConnectionState starts the network-spot lookup only
     * while it holds.
     */
    public boolean foreground;
    /**
     * Read only by buildScreen. showBanner just stores it, so the text appears at the next
     * rebuild.
     */
    public Notice banner;

    /**
     * The location id a connect uses. An empty string means nothing is selected yet, and
     * autoLocation then passes no current id to the picker logic.
     */
    public String selectedLocation = "";
    public String failedLocation;
    public boolean probing;
    public Long reprobeScheduledAt;
    /**
     * Set at every probeLatencies call, even one that starts no round. refreshLocationCache zeroes
     * it when the network path changes.
     */
    public long lastProbeTime;
    /**
     * Two maps and a zero: first maps a location id to its latency in ms, and second maps the id
     * to the elapsedRealtime of that reading. getLatencyFor pairs them by id.
     */
    public final Notice latencies = new Notice(new HashMap(), new HashMap(), 0);
    /**
     * Ids probed in the current round. cancelPendingWork empties it.
     */
    public final Set<String> seenIds = new HashSet<>();
    /**
     * A list per id, because the same location can have a row on the home screen and another in
     * the open picker at once. Both get the new reading.
     */
    public final Map<String, List<ProbeRow>> latencyRows = new HashMap<>();
    /**
     * Synchronized list, because worker submits and cancellation can overlap. Iteration must still
     * hold its lock, which cancelPendingWork does.
     */
    public final List<Future<?>> probeTasks = Collections.synchronizedList(new ArrayList<>());
    /**
     * value holds the current NetworkPath and timestamp serves as an epoch. refreshLocationCache
     * changes both under the holder's lock, and each probe round takes a snapshot to compare
     * against.
     */
    public final LatestValueHolder connectionHolder = new LatestValueHolder();

    /**
     * Records that the network callbacks were registered, so onPause unregisters only after a
     * successful registration.
     */
    public boolean defaultNetworkActive;
    public final Set<android.net.Network> activeNetworkIds = new HashSet<>();
    public Long defaultNetworkHandle;
    /**
     * autoConnect copies defaultNetworkHandle here before resuming, which marks the network the
     * resume ran on.
     */
    public Long autoConnectNetworkHandle;
    /**
     * The place of the current network, drawn on the map while disconnected. NetworkSpotSaver
     * stores the lookup result.
     */
    public Answer networkSpot;
    public boolean spotCheckPending;
    public int spotGeneration;
    /**
     * elapsedRealtime at which the last spot lookup began. null means none has run, so the first
     * disconnected redraw looks the place up.
     */
    public Long spotCheckedAt;

    public UpdateInfo latestUpdate;
    /**
     * The last check result that asks for something, meaning its requirement level is not NONE.
     * Otherwise null; see updateChanged.
     */
    public UpdateInfo currentUpdate;
    /**
     * A release waiting for the install-sources permission. showUpdateDialog(null) shows it first,
     * once canRequestPackageInstalls is true.
     */
    public UpdateInfo pendingUpdate;
    /**
     * The update dialog last shown. Its isShowing check stops a second dialog from opening over
     * it.
     */
    public UpdateDialog dialog;
    public boolean checkingUpdate;
    public long lastUpdateCheck;
    public boolean pendingRefresh;

    public String feedbackDraft = "";
    public String feedbackDraftUser;
    /**
     * elapsedRealtime until which the feedback link reads "sent" and stays disabled.
     */
    public long feedbackSentUntil;

    public FrameLayout rootFrame;
    public ScrollView scrollView;
    public TextView statusView;
    /**
     * root holds the MapScene on screen, and md the camera glide toward a new scene.
     * updateConnectionState sets both.
     */
    public final HashingState mapMotion = new HashingState();
    public MotionOverlayView mapView;
    public Button feedbackButton;
    /**
     * elapsedRealtime of the last fetch start, not its end. 0 means no fetch yet, which lets the
     * first unforced refreshAccount through.
     */
    public long lastFetchAt;
    /**
     * True from ACTION_DOWN until the gesture ends; shouldDeferRefresh reports it.
     */
    public boolean touching;
    /**
     * Posted in onResume and removed in onPause, so its repeats run only while the screen is in
     * front.
     */
    public final PeriodicTask periodicTask = new PeriodicTask(this);
    public final ActivityNetworkWatcher defaultWatcher = new ActivityNetworkWatcher(this, 0);
    public final ActivityNetworkWatcher validatedWatcher = new ActivityNetworkWatcher(this, 1);
    /**
     * Added to the shared listener list in onCreate and removed in onDestroy. It is a single final
     * instance, so the removal finds the object that was added.
     */
    public final MainActionHandler updateListener = new MainActionHandler(this, 0);

    // ---- Life cycle ----

    /** Every screen text follows the language chosen in the app, not only the system one. */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(VpnUtils.localizedContext(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        try {
            // ThemeMode.valueOf throws IllegalArgumentException for a stored name that is not a
            // constant; the catch falls back to SYSTEM.
            themeMode = ThemeMode.valueOf(prefs().getString("appearance", "SYSTEM"));
        } catch (IllegalArgumentException e) {
            themeMode = ThemeMode.SYSTEM;
        }
        // Masks out the night bits of uiMode. Example: a device in dark mode yields
        // UI_MODE_NIGHT_YES, so night is true.
        boolean night = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // The theme must be set before ViewFactory and any view are made, because they read
        // colours from currentTheme. Example: SYSTEM with night true picks darkTheme, while LIGHT
        // always gets lightTheme.
        VpnUtils.currentTheme = themeMode == ThemeMode.DARK || (themeMode == ThemeMode.SYSTEM && night) ? VpnUtils.darkTheme : VpnUtils.lightTheme;
        ui = new ViewFactory(this);
        mainHandler = new Handler(Looper.getMainLooper());
        backgroundExecutor = Executors.newCachedThreadPool();
        rootFrame = new FrameLayout(this);
        rootFrame.setBackgroundColor(VpnUtils.currentTheme.backgroundColor);
        setContentView(rootFrame);
        // Joins the shared listener list; onDestroy removes the same object.
        VpnUtils.instance().listeners.add(updateListener);
        // The store and the API client are made off the main thread; the launch result comes back
        // as ActivityTask kind 2, which shows the sign-in or the home screen.
        new Thread(new MainActivityTask(this, 6)).start();
        // The silent update check at start; PeriodicTask repeats it every 12 hours.
        lastUpdateCheck = SystemClock.elapsedRealtime();
        // Runs the silent check on its own thread. lastUpdateCheck was stamped just before it
        // starts.
        new Thread(new MainActivityTask(this, 7)).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        // Runs periodicTask at once on the main looper, not only after its first interval.
        mainHandler.post(periodicTask);
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm != null) {
            try {
                cm.registerDefaultNetworkCallback(defaultWatcher);
                // The flag is set right after the default callback registers. If the validated
                // registration then throws, onPause still tries both unregistrations, and its
                // catch absorbs the error for the missing one.
                defaultNetworkActive = true;
                // Listens only for networks that carry NET_CAPABILITY_VALIDATED, that is, networks
                // the system found to reach the internet.
                cm.registerNetworkCallback(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).build(), validatedWatcher);
            } catch (RuntimeException e) {
                // too many callbacks or no permission: the periodic refresh still runs
            }
        }
        // The two tasks are posted one after the other to the main looper, so kind 2 runs before
        // kind 1.
        mainHandler.post(new MainActivityTask(this, 2));
        mainHandler.post(new MainActivityTask(this, 1));
    }

    @Override
    protected void onPause() {
        foreground = false;
        mainHandler.removeCallbacks(periodicTask);
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm != null && defaultNetworkActive) {
            // Cleared before unregistering, so a failure below still leaves the flag false and a
            // later onPause does not try again.
            defaultNetworkActive = false;
            try {
                cm.unregisterNetworkCallback(defaultWatcher);
                cm.unregisterNetworkCallback(validatedWatcher);
            } catch (RuntimeException e) {
                // not registered
            }
        }
        // The callbacks are gone, so the set of seen networks would go stale; it is refilled after
        // the next onResume.
        activeNetworkIds.clear();
        // Stops the probe round under way, because its results would land while the screen is
        // hidden.
        cancelPendingWork();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes the same instance onCreate added.
        VpnUtils.instance().listeners.remove(updateListener);
        if (scanner != null) {
            scanner.stop();
        }
        // Interrupts running workers. Results they post afterwards reach an activity that is being
        // destroyed.
        backgroundExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so handleDisconnectIntent reads it through getIntent. While signed
        // out, the action stays on it for a later call.
        setIntent(intent);
        if (signedIn) {
            handleDisconnectIntent();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 72 answered with RESULT_OK starts the service. A refusal, or any other result,
        // does nothing.
        if (requestCode == 72 && resultCode == RESULT_OK) {
            startVpnService();
        } else if (requestCode == 75 && resultCode == RESULT_OK && data != null && data.getData() != null && scanner != null) {
            // The picked picture is decoded off the main thread and handed to the open scanner.
            backgroundExecutor.execute(new UiTask(getContentResolver(), data.getData(), new ImageHolder(mainHandler, scanner), 3));
        }
    }

    /** A touch in progress defers screen rebuilds; the deferred one runs when the finger lifts. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // getActionMasked folds the pointer index away. Only the first finger down and the end of
        // the whole gesture change touching; a second finger lifting does not.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            // Posted on every gesture end, whether or not a rebuild was held back.
            mainHandler.post(new MainActivityTask(this, 3));
        }
        return super.dispatchTouchEvent(event);
    }

    public SharedPreferences prefs() {
        return EndpointHelper.Companion.getSETTINGS().preferences(this);
    }

    // ---- Screens ----

    /** Leaves the signed-in screen and shows the sign-in screen, seeded with the notice. */
    public void rebuildScreen(Notice notice) {
        // Tasks started under the previous session keep the old number, so their results no longer
        // match the current one.
        signInGeneration++;
        signedIn = false;
        fetching = false;
        screenMode = 0;
        cancelPendingWork();
        // savedState is handed over once and then cleared, so only the first sign-in screen after
        // creation restores the saved fields.
        signInScreen = new SignInScreen(this, ui, new HostRef(this), savedState, notice);
        savedState = null;
        // Nulling these views makes updateConnectionState and updateSpeedOverlay return without
        // touching views that are no longer on screen.
        scrollView = null;
        connectButton = null;
        statsLayout = null;
        statusView = null;
        rootFrame.removeAllViews();
        rootFrame.addView(signInScreen.getRoot(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void showBanner(Notice banner) {
        this.banner = banner;
    }

    public boolean shouldDeferRefresh() {
        return touching;
    }

    /** Rebuilds the signed-in screen and keeps the scroll position. */
    public void refreshKeepingScroll() {
        if (!signedIn) {
            return;
        }
        // Read before buildScreen, which replaces scrollView with a new view at position 0.
        final int y = scrollView != null ? scrollView.getScrollY() : 0;
        buildScreen();
        if (scrollView != null) {
            // The new view has not been laid out yet, so the old offset is applied just before its
            // first draw.
            scrollView.getViewTreeObserver().addOnPreDrawListener(new ScrollOnPreDraw(scrollView, y));
        }
    }

    /** Builds the signed-in screen from the current state: home (mode 0) or the account page. */
    public void buildScreen() {
        // Late results can arrive after finish; building views for a dying activity is skipped.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // This rebuild covers any rebuild a touch was holding back.
        callbackPending = false;
        signInScreen = null;
        // Row maps and view references are reset because the old views leave the screen; the
        // builders below fill them again.
        latencyRows.clear();
        deviceRows.clear();
        statsLayout = null;
        suggestionRow = null;
        connectButton = null;
        feedbackButton = null;
        footerText = null;
        statusView = null;
        mapView = null;
        rootFrame.removeAllViews();
        LinearLayout container = ui.createColumn();
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout content = ui.createColumn();
        content.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(24));
        scroll.addView(content);
        scrollView = scroll;

        LinearLayout header = ui.createRow();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(12));
        // Only the account page gets the back button, which sets screenMode to 0.
        if (screenMode != 0) {
            Button back = ui.createLinkButton(getString(R.string.back), R.drawable.ic_chevron_right, VpnUtils.currentTheme.accent, false);
            back.setOnClickListener(new ModeClickListener(this, 0));
            header.addView(back);
        }
        TextView title = ui.createTextView(getString(R.string.app_name), 20f, VpnUtils.currentTheme.textPrimary, 700);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        InitialAvatar avatar = new InitialAvatar(this, accountInitial());
        avatar.setContentDescription(accountName());
        // The avatar toggles the page: from home (0) it opens the account page (1), and from there
        // it returns home.
        avatar.setOnClickListener(new ModeClickListener(this, screenMode == 0 ? 1 : 0));
        header.addView(avatar, new LinearLayout.LayoutParams(ui.dp(40), ui.dp(40)));
        container.addView(header);
        View divider = ui.createDivider();
        // The divider under the header starts invisible and is given to the scroll listener.
        divider.setVisibility(View.INVISIBLE);
        container.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        scroll.setOnScrollChangeListener(new ScrollListener(0, divider));
        container.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        if (banner != null) {
            TextView bannerText = ui.createTextView(banner.getText(), 14f, VpnUtils.currentTheme.textPrimary, 400);
            content.addView(bannerText);
        }
        if (screenMode == 0) {
            buildHome(content);
        } else {
            buildAccount(content);
        }
        container.setOnApplyWindowInsetsListener(new InsetsListener(this, container, scroll, content));
        rootFrame.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The new container has never received insets, so a fresh inset pass is requested for its
        // padding.
        container.requestApplyInsets();
    }

    private void buildHome(LinearLayout content) {
        // The state is read once, so the indicator, suggestion, graph and status of this build all
        // agree.
        String state = ConnectionService.state;
        // The map behind the connect button, kept aligned with it.
        FrameLayout top = new FrameLayout(this);
        FrameLayout bottom = new FrameLayout(this);
        MotionOverlayView map = new MotionOverlayView(this, mapMotion);
        mapView = map;
        bottom.addView(map, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The map's frame is 260dp high like the frame around it, so the map fills the area behind
        // the 200dp connect button.
        top.addView(bottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(260)));
        ConnectionIndicator indicator = new ConnectionIndicator(this, state);
        indicator.setOnClickListener(new MainActivityClickListener(this, 0));
        top.addView(indicator, new FrameLayout.LayoutParams(ui.dp(200), ui.dp(200), Gravity.CENTER));
        connectButton = indicator;
        // Gets the outer frame, the map and its frame each time the outer frame is laid out again.
        top.addOnLayoutChangeListener(new LayoutSyncListener(this, top, 0, map, bottom));
        content.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(260)));

        statusView = ui.createTextView("", 18f, VpnUtils.currentTheme.textPrimary, 600);
        statusView.setGravity(Gravity.CENTER_HORIZONTAL);
        content.addView(statusView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The error shows only when no account is held at all; a loaded or cached account hides it
        // even after a failed refresh.
        if (accountJson == null && hasLoadError) {
            // The account could not be loaded: the error and a "check again" button.
            TextView error = ui.createTextView(getString(R.string.unreachable), 14f, VpnUtils.currentTheme.mutedText, 400);
            content.addView(error);
            // While a retry runs, the button reads "checking" and is disabled, so taps cannot
            // stack retries.
            Button again = ViewFactory.createDefaultButton(ui, getString(checkingAgain ? R.string.checking : R.string.try_again), null, 4);
            again.setEnabled(!checkingAgain);
            again.setOnClickListener(new ActionClickListener(again, this, 0));
            content.addView(again);
        }

        // A suggestion to try another location after a failure (action 1), dismissed by action 9.
        if (suggestsOtherLocation(state)) {
            LinearLayout row = ui.createRow();
            row.setGravity(Gravity.CENTER_VERTICAL);
            Button change = ui.createLinkButton(getString(R.string.switch_location), R.drawable.ic_globe, VpnUtils.currentTheme.accent, false);
            change.setOnClickListener(new MainActivityClickListener(this, 1));
            row.addView(change, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            ImageButton close = new ImageButton(this);
            close.setBackground(null);
            close.setImageDrawable(ui.createTintedIcon(R.drawable.ic_close, VpnUtils.currentTheme.mutedText, 18));
            close.setContentDescription(getString(R.string.dismiss_notice));
            close.setOnClickListener(new MainActivityClickListener(this, 9));
            row.addView(close, new LinearLayout.LayoutParams(ui.dp(40), ui.dp(40)));
            content.addView(row);
            suggestionRow = row;
        }

        // The location row opens the picker.
        List<JSONObject> locations = filterVlessRealityLocations();
        // A saved manual choice wins; otherwise autoLocation ranks the locations.
        String chosen = loadChosenLocation();
        String shown = chosen != null ? chosen : autoLocation(locations);
        // In automatic mode an earlier selection stays; only a manual choice or an empty selection
        // takes the shown id. An auto pick of null stores "".
        if (chosen != null || selectedLocation.isEmpty()) {
            selectedLocation = shown == null ? "" : shown;
        }
        JSONObject shownJson = findLocation(locations, shown);
        // Automatic mode shows the "auto" header row. A chosen id no longer offered gets an empty
        // object, so its row falls back to placeName's text for an empty id.
        View locationRow = chosen == null ? createLocationRow(shownJson, locations, null) : createServerRow(shownJson != null ? shownJson : new JSONObject(), null);
        locationRow.setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12));
        locationRow.setBackground(ViewFactory.createDefaultRoundedDrawable(ui, VpnUtils.currentTheme.cardColor, 14f, VpnUtils.currentTheme.border, 8));
        locationRow.setOnClickListener(new ActionClickListener(locations, this, 3));
        content.addView(locationRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Usage of the plan, when the account reports it.
        JSONObject usage = accountJson != null ? accountJson.optJSONObject("usage") : null;
        // totalBytes must be above 0, which also keeps the division below from dividing by zero.
        if (usage != null && usage.optLong("totalBytes") > 0) {
            long usedBytes = usage.optLong("usedBytes");
            long totalBytes = usage.optLong("totalBytes");
            LinearLayout usageRow = ui.createRow();
            usageRow.setGravity(Gravity.CENTER_VERTICAL);
            // The ring's fraction is capped at 1. Example: 12 GB used of 10 GB gives 1.2, drawn as
            // 1.
            usageRow.addView(new ProgressRing(this, Math.min(1f, usedBytes / (float) totalBytes), null, new MainActionHandler(this, 1)), new LinearLayout.LayoutParams(ui.dp(56), ui.dp(56)));
            TextView usageText = ui.createTextView(getString(R.string.data_used_of, formatBytes(usedBytes), formatBytes(totalBytes)), 14f, VpnUtils.currentTheme.mutedText, 400);
            usageText.setPadding(ui.dp(12), 0, 0, 0);
            usageRow.addView(usageText);
            content.addView(usageRow);
        }

        // Speed over the last minute while connected.
        if ("connected".equals(state)) {
            statsLayout = new TrafficGraph(this);
            content.addView(statsLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(120)));
            updateSpeedOverlay();
        }
        // Fills the empty status text and the map without animation.
        updateConnectionState(false);
    }

    private void buildAccount(LinearLayout content) {
        java.util.Locale locale = VpnUtils.getLocale(this);
        // One formatter serves both the plan's end date and the chart's day titles.
        java.time.format.DateTimeFormatter mediumDate = java.time.format.DateTimeFormatter.ofLocalizedDate(java.time.format.FormatStyle.MEDIUM).withLocale(locale);
        JSONObject user = accountJson != null ? accountJson.optJSONObject("user") : null;
        String email = user != null ? user.optString("email") : "";
        LinearLayout who = ui.createRow();
        who.setGravity(Gravity.CENTER_VERTICAL);
        InitialAvatar avatar = new InitialAvatar(this, accountInitial());
        avatar.setOnClickListener(new MainActivityClickListener(this, 3));
        who.addView(avatar, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        LinearLayout names = ui.createColumn();
        names.setPadding(ui.dp(12), 0, 0, 0);
        names.addView(ui.createTextView(accountName(), 17f, VpnUtils.currentTheme.textPrimary, 600));
        names.addView(ui.createTextView(email, 13f, VpnUtils.currentTheme.mutedText, 400));
        who.addView(names, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        content.addView(who);

        // The plan's usage: used of total, and what is left until the period ends or resets.
        JSONObject usage = accountJson != null ? accountJson.optJSONObject("usage") : null;
        if (usage != null && usage.optLong("totalBytes") > 0) {
            TextView used = ui.createTextView("", 14f, VpnUtils.currentTheme.mutedText, 400);
            // The label updater gets the total and the theme, and is invoked once with the used
            // bytes as a double.
            new DataUsageLabelUpdater(used, this, usage.optLong("totalBytes"), VpnUtils.currentTheme).invoke((double) usage.optLong("usedBytes"));
            content.addView(used);
            String date = usage.optString("date");
            // A date shorter than ten characters is shown as given. Otherwise its first ten
            // characters are parsed as an ISO year-month-day date and shown in medium style for
            // the app's locale.
            String expiry = date.length() < 10 ? date : mediumDate.format(java.time.LocalDate.parse(date.substring(0, 10)));
            UsageLine line = new UsageLine(usage.optLong("leftBytes"), usage.optBoolean("ends"), date);
            // The line takes the left bytes, whether the period ends and the raw date. The
            // handler, given the formatted date, turns the left bytes into the suffix text.
            content.addView(ui.createTextView((String) new ActionHandler(this, line, expiry, ActionHandler.KIND_USAGE_SUFFIX).invoke(line.leftBytes), 14f, VpnUtils.currentTheme.mutedText, 400));
        }

        addLink(content, R.string.field_name, R.drawable.ic_info_circle, 2);
        addLink(content, R.string.change_password, R.drawable.ic_eye, 7);
        feedbackButton = addLink(content, R.string.send_feedback, R.drawable.ic_mail, 11);
        // Called right after the link exists, so a send from the last 3 s still shows as sent
        // after a rebuild.
        updateFeedbackButton();
        addLink(content, R.string.appearance, R.drawable.ic_check_circle, 8);
        addLink(content, R.string.language, R.drawable.ic_globe, 10);
        // The update link reads "checking" while a check runs; its label is fixed until the next
        // rebuild.
        addLink(content, checkingUpdate ? R.string.checking : R.string.update_title, R.drawable.ic_rantau, 6);
        // This link is shown only on devices whose Build.MANUFACTURER matches the one named here,
        // ignoring case.
        if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            addLink(content, R.string.huawei_background, R.drawable.ic_alert_circle, 4);
        }
        Button chat = ui.createLinkButton(getString(R.string.copy_wechat_id), R.drawable.ic_check_circle, VpnUtils.currentTheme.accent, false);
        chat.setOnClickListener(new ActionClickListener(chat, new MainActionHandler(this, 2), 2));
        content.addView(chat);
        // "Choose plan" when there is no account or no plan object, otherwise "change plan". The
        // flag also goes to the click handler.
        boolean choosePlan = accountJson == null || accountJson.optJSONObject("plan") == null;
        Button plan = ui.createLinkButton(getString(choosePlan ? R.string.choose_plan : R.string.change_plan), R.drawable.ic_mail, VpnUtils.currentTheme.accent, false);
        plan.setOnClickListener(new ActionClickListener(plan, new FlaggedActionHandler(this, choosePlan, 0), 2));
        content.addView(plan);
        footerText = ui.createTextView("", 13f, VpnUtils.currentTheme.mutedText, 400);
        content.addView(footerText);

        // Ad blocking, and what it blocked over the last week.
        Switch blockAds = new Switch(this);
        blockAds.setText(getString(R.string.block_ads));
        blockAds.setTextColor(VpnUtils.currentTheme.textPrimary);
        // The switch starts from the stored setting; its changes go to MainActionHandler kind 3.
        blockAds.setChecked(ProtectionStats.isBlockAdsEnabled(this));
        blockAds.setOnCheckedChangeListener(new ToggleChangeListener(new MainActionHandler(this, 3)));
        content.addView(blockAds, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(48)));
        if (blockAds.isChecked()) {
            SummaryMapper labels = new SummaryMapper(new QuantityFormatter(this, R.plurals.ads_blocked),
                    new QuantityFormatter(this, R.plurals.trackers_blocked), new QuantityFormatter(this, R.plurals.threats_blocked), 0);
            // The chart's axis labels go through formatCount, so counts get locale grouping.
            BridgeFunction axis = new BridgeFunction(1, this, MainActivity.class, "formatCount", "formatCount(J)Ljava/lang/String;", 3);
            // One bar a day: weekday and day of month under it, the full date as its tooltip title.
            ArrayList<DayEntry> days = new ArrayList<>();
            for (Object item : ProtectionStats.loadLastWeek(this)) {
                // Each item is a pair of the day and its counts; the casts rely on loadLastWeek
                // returning exactly that.
                java.time.LocalDate day = (java.time.LocalDate) ((kotlin.Pair) item).getFirst();
                Counts counts = (Counts) ((kotlin.Pair) item).getSecond();
                days.add(new DayEntry(day.getDayOfWeek().getDisplayName(java.time.format.TextStyle.SHORT, locale),
                        mediumDate.format(day),
                        String.valueOf(day.getDayOfMonth()), counts.ads, counts.trackers, counts.malicious));
            }
            content.addView(new TrafficChartView(this, days, axis, labels), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(180)));
        }

        // Devices and links of the account, each with its remove button.
        JSONArray devices = accountJson != null ? accountJson.optJSONArray("devices") : null;
        // A missing devices array means no rows. The null check runs on every pass, and entries
        // that are not objects are skipped.
        for (int i = 0; devices != null && i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            if (device == null) {
                continue;
            }
            LinearLayout row = ui.createRow();
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(ui.createTextView(device.optString("name"), 15f, VpnUtils.currentTheme.textPrimary, 400), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            Button remove = ui.createLinkButton(getString(R.string.remove), R.drawable.ic_close, VpnUtils.currentTheme.dangerText, false);
            remove.setOnClickListener(new ActionClickListener(device, this, 1));
            row.addView(remove);
            content.addView(row);
            // Rows are keyed by device id, so two devices with the same id keep only the later row
            // in the map, though both stay on screen.
            deviceRows.put(device.optString("id"), row);
        }
        // Sign out is added last, below the device list.
        addLink(content, R.string.sign_out, R.drawable.ic_close, 5);
    }

    /**
     * The link is returned so a caller can keep it, as buildAccount does for the feedback link.
     */
    private Button addLink(LinearLayout content, int label, int icon, int action) {
        Button link = ui.createLinkButton(getString(label), icon, VpnUtils.currentTheme.textPrimary, true);
        link.setOnClickListener(new MainActivityClickListener(this, action));
        content.addView(link, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return link;
    }

    /**
     * Falls back from name to email, and gives "" when no account or user object is held.
     */
    private String accountName() {
        JSONObject user = accountJson != null ? accountJson.optJSONObject("user") : null;
        if (user == null) {
            return "";
        }
        String name = user.optString("name");
        return name.isEmpty() ? user.optString("email") : name;
    }

    /** The avatar's letter: the first letter of the account's name, upper-cased. */
    private String accountInitial() {
        String name = accountName();
        // offsetByCodePoints keeps a surrogate pair whole, so a name starting with a character
        // outside the basic plane yields both chars, not half of one.
        return name.isEmpty() ? "" : name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase(VpnUtils.getLocale(this));
    }

    public AlertDialog.Builder createDialogBuilder() {
        // The dialog follows currentTheme: the dark alert style for the dark theme, the light one
        // otherwise.
        return new AlertDialog.Builder(this, VpnUtils.currentTheme == VpnUtils.darkTheme
                ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
    }

    public void showInfoDialog(String title, String message) {
        // A null listener leaves the OK button with the default behaviour of just closing the
        // dialog.
        createDialogBuilder().setTitle(title).setMessage(message).setPositiveButton(getString(R.string.ok), null).show();
    }

    /** A toast at the bottom that removes itself after 4 s. */
    public void showMessage(String text) {
        // Runs on the calling thread, which must be the main thread because it adds a view to
        // rootFrame.
        new UiTask(this, text, rootFrame, 1).run();
    }

    /** An error banner (a row holding an icon and the message) and its text view. */
    public kotlin.Pair buildErrorBanner() {
        // The pair's first element is the row and the second the text view. showErrorMessage later
        // fills the text and reveals the row.
        LinearLayout banner = ui.createRow();
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setBackground(ViewFactory.createDefaultRoundedDrawable(ui, VpnUtils.withAlpha(VpnUtils.currentTheme.dangerText, 0.12f), 10f, null, 12));
        banner.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8));
        banner.addView(ui.createIcon(R.drawable.ic_alert_circle, VpnUtils.currentTheme.dangerText), new LinearLayout.LayoutParams(ui.dp(18), ui.dp(18)));
        TextView text = ui.createTextView("", 13f, VpnUtils.currentTheme.dangerText, 500);
        text.setPadding(ui.dp(8), 0, 0, 0);
        banner.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return new kotlin.Pair(banner, text);
    }

    /** A password input with the show/hide toggle at its end; the toggle joins fieldViews. */
    public FrameLayout createPasswordField(EditText input, ArrayList fieldViews) {
        // The input fills the frame and the 48dp toggle sits over its end. Adding it to fieldViews
        // lets applySavingState disable it during a save.
        FrameLayout frame = new FrameLayout(this);
        frame.addView(input, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageButton toggle = new ImageButton(this);
        toggle.setBackground(null);
        toggle.setImageDrawable(ui.createTintedIcon(R.drawable.ic_eye, VpnUtils.currentTheme.textSecondary, 20));
        toggle.setContentDescription(getString(R.string.show_password));
        toggle.setOnClickListener(new ScreenClickHandler(this, input, toggle, 1));
        frame.addView(toggle, new FrameLayout.LayoutParams(ui.dp(48), ui.dp(48), Gravity.END | Gravity.CENTER_VERTICAL));
        fieldViews.add(toggle);
        return frame;
    }

    public CharSequence highlightSubstring(String text, String part, float sizeScale, int color, int fontWeight) {
        SpannableString spannable = new SpannableString(text);
        // Only the first occurrence is styled. Example: "Used 3 GB of 10 GB" with part "3 GB"
        // styles chars 5 to 9; a missing part returns the text unstyled.
        int start = text.indexOf(part);
        if (start >= 0) {
            int end = start + part.length();
            spannable.setSpan(new RelativeSizeSpan(sizeScale), start, end, 0);
            spannable.setSpan(new ForegroundColorSpan(color), start, end, 0);
            spannable.setSpan(FontSpans.typefaceSpan(ui.getTypeface(fontWeight)), start, end, 0);
        }
        return spannable;
    }

    /** The rename dialog, filled with the current name. */
    public void showChangeNameDialog() {
        String current = accountName();
        EditText input = ui.createEditText(getString(R.string.field_name));
        input.setText(current);
        // The cursor goes after the current name, so typing appends.
        input.setSelection(input.getText().length());
        LinearLayout form = ui.createColumn();
        form.setPadding(ui.dp(24), ui.dp(12), ui.dp(24), 0);
        form.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(48)));
        AlertDialog d = createDialogBuilder().setTitle(getString(R.string.field_name)).setView(form)
                .setPositiveButton(getString(R.string.save), null).setNegativeButton(getString(R.string.cancel), null).create();
        // Dialog buttons exist only once the dialog is shown, so DialogShowListener gets the
        // dialog, the input and the old name then. Save carries no listener of its own here.
        d.setOnShowListener(new DialogShowListener(d, input, current, this));
        d.show();
    }

    // ---- Account ----

    /** Waits on a worker thread until MainActivityTask 6 has made the store and the API client. */
    private AccountClient readyApi() {
        try {
            // An interrupt, such as shutdownNow during onDestroy, becomes an IllegalStateException
            // for the worker's caller.
            readyLatch.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return api;
    }

    /** Blocking fetch of the account through the API client (worker thread). */
    public JSONObject fetchAccountInfo() {
        return readyApi().request("/me", "GET", null, null);
    }

    /** Takes over the account and keeps it, with the vault's user id, in prefs "account_cache". */
    public void cacheAccountData(JSONObject account) {
        // accountJson is set before the cache write, because the place-name list below is built
        // from the new account.
        accountJson = account;
        try {
            // Storing the vault's userId with the account ties the cache to the user it was
            // fetched for.
            String userId = store != null ? store.readVaultJson().optString("userId") : "";
            prefs().edit().putString("account_cache", new JSONObject().put("userId", userId).put("account", account).toString())
                    .putString("location_names", new JSONObject(placeNames(filterVlessRealityLocations())).toString()).apply();
        } catch (Exception e) {
            // the cache is only a head start for the next launch
        }
    }

    /** Starts the account fetch; without force it runs at most once a minute (after a failure, after the back-off). */
    public void refreshAccount(boolean force, boolean second) {
        // force skips only the interval. A fetch already running, a signed-out screen or a missing
        // client still stop it.
        if (!signedIn || fetching || api == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (second) {
            // second clears the back-off, so the interval check below treats the error case as
            // having no wait.
            retryBackoffMs = 0;
        }
        // Example: without an error, a fetch 30 s after the last start is skipped and one at 61 s
        // runs. With an error and retryBackoffMs 0, any gap passes.
        if (!force && lastFetchAt != 0 && now - lastFetchAt < (hasLoadError ? retryBackoffMs : 60000L)) {
            return;
        }
        fetching = true;
        // Stamped at the start, so a slow fetch still counts its interval from when it began.
        lastFetchAt = now;
        // The fetch runs on a worker with the generation current now, so its result can be matched
        // to this session.
        backgroundExecutor.execute(new SessionTask(this, signInGeneration, 7));
    }

    /** This device was removed: the local session ends and the tunnel goes down (any thread). */
    public void onDeviceRemoved() {
        // The disconnect is requested first; then the token is removed from the vault.
        ResumeHelper.INSTANCE.requestDisconnect(this);
        // Locking on store makes the read, remove and save one step against other code locking the
        // same vault.
        synchronized (store) {
            JSONObject vault = store.readVaultJson();
            vault.remove("token");
            store.saveVaultJson(vault);
        }
    }

    // ---- Connect and locations ----

    public void startVpnService() {
        // The service gets the CONNECT action and the selected id, which may be "" when nothing
        // was selected.
        startService(new Intent(this, ConnectionService.class).setAction("CONNECT").putExtra("location", selectedLocation));
    }

    public void handleConnectAction() {
        ResumeHelper.INSTANCE.requestDisconnect(this);
    }

    /** Resumes the connection that was on, once per network (autoConnectNetworkHandle keeps the network it ran on). */
    public void autoConnect() {
        // Only a signed-in, fully disconnected screen resumes; "connecting" and "connected" are
        // left alone.
        if (!signedIn || !"disconnected".equals(ConnectionService.state)) {
            return;
        }
        // Recorded before the resume call, so the network is marked even if the resume fails.
        autoConnectNetworkHandle = defaultNetworkHandle;
        ResumeHelper.INSTANCE.resumeConnection(this, "network", false);
    }

    public void handleDisconnectIntent() {
        Intent intent = getIntent();
        if (intent != null && "com.talvenia.app.action.DISCONNECT".equals(intent.getAction())) {
            // Clearing the action means a later call, such as one after a rotation or resume, does
            // not disconnect again.
            intent.setAction(null);
            ResumeHelper.INSTANCE.requestDisconnect(this);
        }
    }

    public void updateConnectButton() {
        if (connectButton != null) {
            String state = ConnectionService.state;
            // The spoken label follows the state: "disconnect" when connected, "cancel" while
            // connecting, and "connect" otherwise.
            connectButton.setContentDescription(getString("connected".equals(state) ? R.string.disconnect
                    : "connecting".equals(state) ? R.string.cancel : R.string.connect));
        }
    }

    /** Redraws the status, the connect button and the location from ConnectionService. */
    public void updateConnectionState(boolean animate) {
        // statusView exists only on the home screen, so this returns on the sign-in screen and on
        // the account page.
        if (signInScreen != null || statusView == null) {
            return;
        }
        String state = ConnectionService.state;
        // setState runs only on a change, so repeated calls do not restart the button's animation.
        if (connectButton != null && !state.equals(connectButton.getState())) {
            connectButton.setState(state, animate);
        }
        // While connected, the status names the location the service actually uses; otherwise the
        // selected one.
        String placeId = "connected".equals(state) ? ConnectionService.activeLocation : selectedLocation;
        String place = placeName(placeId);
        statusView.setText("connected".equals(state) ? getString(R.string.connected_to, place)
                : "connecting".equals(state) ? getString(R.string.connecting_to, place)
                // A failed connect (a refusal such as the device limit) stays readable until the next attempt.
                : ConnectionService.lastStatus.error != null ? ResumeHelper.describeState(this, ConnectionService.lastStatus) : getString(R.string.status_disconnected));
        // The screen is rebuilt when the speed graph or the "try another location" row comes or goes.
        boolean suggest = suggestsOtherLocation(state);
        // A rebuild is needed when graph presence and "connected" disagree, or the suggestion row
        // and suggest disagree. Example: connected with no graph gives false != true, so a
        // rebuild. This happens on the home screen only.
        if (((statsLayout != null) != "connected".equals(state) || (suggestionRow != null) != suggest) && screenMode == 0) {
            if (shouldDeferRefresh()) {
                callbackPending = true;
            } else {
                // Posted, not run, because buildHome itself calls this method; running now would
                // rebuild in the middle of a build.
                mainHandler.post(this::refreshKeepingScroll);
            }
        }
        updateConnectButton();
        // The map: this network's place and, while connecting or connected, the location's place.
        JSONObject location = "disconnected".equals(state) ? null : findLocation(filterVlessRealityLocations(), placeId);
        ConnectionState phase = "connected".equals(state) ? ConnectionState.CONNECTED : "connecting".equals(state) ? ConnectionState.HOLDING : ConnectionState.AWAY;
        MapScene scene = VpnUtils.buildLocationState(phase, networkSpot != null ? networkSpot.spot : null, location != null ? VpnUtils.parseLatLon(location) : null, null);
        MapScene shown = (MapScene) mapMotion.getRoot();
        // An equal scene changes nothing, so a glide under way is not restarted.
        if (!scene.equals(shown)) {
            if (shown != null) {
                // The camera glides from where it was; the glide to AWAY is the longer one.
                mapMotion.setMd(new LatestValueHolder(shown.camera, phase == ConnectionState.AWAY, SystemClock.uptimeMillis()));
            }
            // The new scene replaces the old one, and the sky layer is redrawn to show it.
            mapMotion.setRoot(scene);
            if (mapView != null) {
                mapView.skyLayer.invalidate();
            }
        }
        // The lookup runs only while disconnected, signed in, in front and not already running,
        // and at most every 600000 ms (10 minutes) from the previous start.
        if ("disconnected".equals(state) && signedIn && foreground && !spotCheckPending
                && (spotCheckedAt == null || SystemClock.elapsedRealtime() - spotCheckedAt > 600000L)) {
            checkNetworkSpot();
        }
    }

    /** After a failure that names a location, whether another location can be suggested. */
    private boolean suggestsOtherLocation(String state) {
        // A dismissed suggestion gives no subtitle. Otherwise ConnectionStatus derives it from the
        // state, the service detail and the manual choice.
        String subtitle = suggestionDismissed == 0 ? ConnectionStatus.resolveSubtitle(state, ConnectionService.statusDetail, loadChosenLocation()) : null;
        // A suggestion also needs some other location. Example: with one location offered,
        // otherLocation returns null and no row shows.
        return subtitle != null && otherLocation(subtitle) != null;
    }

    /** Looks up the public address and place of this network while disconnected (for the map). */
    private void checkNetworkSpot() {
        spotCheckPending = true;
        // Each lookup gets a new generation, so a result that comes back after a newer lookup
        // started can be recognised.
        final int generation = ++spotGeneration;
        // The service's state version at the start goes to the saver with the result, so a state
        // change in between can be detected.
        final LongBox version = new LongBox(ConnectionService.stateVersion);
        final Long ticket = SystemClock.elapsedRealtime();
        // The check time is when the check began, so a failed lookup is not retried for 10 minutes.
        spotCheckedAt = ticket;
        backgroundExecutor.execute(() -> {
            Answer spot = null;
            try {
                // Any failure, in the request or in parsing, leaves spot null, which is still
                // delivered.
                spot = NetworkSpotParser.parse(readyApi().request("/network-spot", "GET", null, null));
            } catch (Exception e) {
                // no spot this time
            }
            // The result and its generation, version and start time are handed to NetworkSpotSaver
            // on the main thread.
            runOnUiThread(new app.ui.NetworkSpotSaver(this, generation, spot, version, ticket));
        });
    }

    /** The feedback link reads "sent" for 3 s after a send. */
    public void updateFeedbackButton() {
        if (feedbackButton != null) {
            // Example: a send stamps feedbackSentUntil 3 s ahead; until then the link reads "sent"
            // and is disabled.
            boolean sent = SystemClock.elapsedRealtime() < feedbackSentUntil;
            feedbackButton.setText(getString(sent ? R.string.feedback_sent : R.string.send_feedback));
            feedbackButton.setEnabled(!sent);
        }
    }

    /** Draws the last minute of speed samples from the static sampler. */
    public void updateSpeedOverlay() {
        if (statsLayout != null) {
            // The samples are copied into a new list, so later changes to the sampler's window do
            // not alter the list being drawn.
            statsLayout.samples = new ArrayList((java.util.Collection) ((app.core.SampleWindow) speedSampler.store).value);
            // The scale: the fastest speed shown, down or up, and no less than the initial 16000 B/s.
            long range = 16000L;
            for (Object sample : statsLayout.samples) {
                // Example: samples peaking at 50000 B/s down and 2000 B/s up give a range of
                // 50000; samples all below 16000 keep 16000.
                range = Math.max(range, Math.max(((SpeedSample) sample).down, ((SpeedSample) sample).up));
            }
            statsLayout.range = range;
            statsLayout.invalidate();
        }
    }

    public String loadChosenLocation() {
        String id = prefs().getString("chosen_location", null);
        // An empty stored id counts as no choice, the same as a missing one.
        return id == null || id.isEmpty() ? null : id;
    }

    public void saveChosenLocation(String id) {
        if (id == null) {
            // Removing the key returns to automatic choice.
            prefs().edit().remove("chosen_location").apply();
        } else {
            prefs().edit().putString("chosen_location", id).apply();
        }
        // The widget and the tile show the chosen place: they redraw when VpnHelper's signature changes.
        VpnHelper.runOffMain(this, null);
    }

    /** The account's locations that offer VLESS with Reality. */
    public List<JSONObject> filterVlessRealityLocations() {
        List<JSONObject> result = new ArrayList<>();
        JSONArray array = accountJson != null ? accountJson.optJSONArray("locations") : null;
        // Missing arrays give an empty list, and entries that are not objects are skipped. List
        // order is kept.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject location = array.optJSONObject(i);
            JSONArray protocols = location != null ? location.optJSONArray("protocols") : null;
            for (int j = 0; protocols != null && j < protocols.length(); j++) {
                // A location without an id is left out. The break adds a location once even if it
                // lists the protocol twice.
                if ("vless-reality".equals(protocols.optString(j)) && !location.optString("id").isEmpty()) {
                    result.add(location);
                    break;
                }
            }
        }
        return result;
    }

    /** The location to use automatically: the best ranked by EndpointHelper.pickLocation. */
    public String autoLocation(List<JSONObject> locations) {
        // The current selection is passed as the current id, and nothing is excluded.
        return pick(locations, selectedLocation.isEmpty() ? null : selectedLocation, Collections.emptySet());
    }

    /** Another location than the one in the suggestion (which failed). */
    public String otherLocation(String suggestion) {
        // The suggestion is excluded by comparing it against the ids.
        return pick(filterVlessRealityLocations(), null, Collections.singleton(suggestion));
    }

    private String pick(List<JSONObject> locations, String current, Set<String> excluded) {
        List<kotlin.Pair<String, Boolean>> pairs = new ArrayList<>();
        // Only locations with a fresh reading (see getLatencyFor) are entered, in list order.
        Map<String, Integer> measured = new LinkedHashMap<>();
        for (JSONObject location : locations) {
            String id = location.optString("id");
            pairs.add(new kotlin.Pair<>(id, location.optBoolean("available")));
            Integer latency = getLatencyFor(id);
            if (latency != null) {
                measured.put(id, latency);
            }
        }
        EndpointHelper.Companion helper = EndpointHelper.Companion;
        // The final choice also weighs each location's load and this network's history, both from
        // EndpointHelper.
        return helper.pickLocation(pairs, measured, current, excluded, helper.loadsOf(locations), helper.currentNetworkHistory(this));
    }

    /**
     * Returns the first location whose id matches. optString never returns null, so a null id
     * matches nothing.
     */
    private static JSONObject findLocation(List<JSONObject> locations, String id) {
        for (JSONObject location : locations) {
            if (location.optString("id").equals(id)) {
                return location;
            }
        }
        return null;
    }

    /** The picker's "automatic" header row: the location auto would use. */
    public View createLocationRow(JSONObject best, List<JSONObject> all, ImageView check) {
        // Without a best location, the row shows no place name and no latency, because its id is
        // null.
        String name = best != null ? placeName(best.optString("id")) : "";
        return locationRow(getString(R.string.auto), name, best != null ? best.optString("country") : "", best != null ? best.optString("id") : null, check);
    }

    /** A picker row: flag, place and latency. */
    public View createServerRow(JSONObject location, ImageView check) {
        String id = location.optString("id");
        return locationRow(placeName(id), null, location.optString("country"), id, check);
    }

    private View locationRow(String title, String subtitle, String country, String id, ImageView check) {
        LinearLayout row = ui.createRow();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(new FlagView(this, country), new LinearLayout.LayoutParams(ui.dp(28), ui.dp(20)));
        LinearLayout texts = ui.createColumn();
        texts.setPadding(ui.dp(12), 0, ui.dp(8), 0);
        texts.addView(ui.createTextView(title, 15f, VpnUtils.currentTheme.textPrimary, 500));
        if (subtitle != null && !subtitle.isEmpty()) {
            texts.addView(ui.createTextView(subtitle, 13f, VpnUtils.currentTheme.mutedText, 400));
        }
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // Rows without an id get no latency text or bars and are not registered for later latency
        // updates.
        if (id != null) {
            TextView latency = ui.createTextView("", 13f, VpnUtils.currentTheme.mutedText, 400);
            FrameLayout bars = new FrameLayout(this);
            ProbeRow probeRow = new ProbeRow(latency, bars);
            // Registering the row lets refreshLatencyLabels and later probe results redraw it;
            // buildScreen clears the registry.
            latencyRows.computeIfAbsent(id, key -> new ArrayList<>()).add(probeRow);
            // Draws the stored reading at once, without the fade.
            updateLatencyRow(probeRow, getLatencyFor(id), false);
            row.addView(latency);
            // The size SignalBarsView draws its 4 dots at: 4 dots of 14dp, 3 gaps of 10dp, 6dp padding around.
            row.addView(bars, new LinearLayout.LayoutParams(ui.dp(4 * 14 + 3 * 10 + 2 * 6), ui.dp(14 + 2 * 6)));
        }
        // The picker's check mark, when given, goes last at the row's end.
        if (check != null) {
            row.addView(check);
        }
        return row;
    }

    /**
     * A readable place name (BridgeFunction variant 2): city, then name, then the id; a location no
     * longer listed takes its saved name.
     */
    public String placeName(String locationId) {
        // A null or empty id reads as the "auto" label.
        if (locationId == null || locationId.isEmpty()) {
            return getString(R.string.auto);
        }
        return (String) new BridgeFunction(1, this, MainActivity.class, "placeName", "placeName(Ljava/lang/String;)Ljava/lang/String;", 2).invoke(locationId);
    }

    /** Each location's readable place name, by id, in list order. */
    private Map<String, String> placeNames(List<JSONObject> locations) {
        // Insertion order follows the list. A duplicate id keeps its first position and the later
        // name.
        Map<String, String> names = new LinkedHashMap<>();
        for (JSONObject location : locations) {
            names.put(location.optString("id"), placeName(location.optString("id")));
        }
        return names;
    }

    /** Opens the location picker: automatic on top, then each location; the button re-probes. */
    public static void showLocationPicker(MainActivity a, List<JSONObject> locations) {
        // No saved choice means the adapter marks the automatic row.
        boolean automatic = a.loadChosenLocation() == null;
        ServerListAdapter adapter = new ServerListAdapter(locations, a, automatic);
        ListView list = new ListView(a);
        list.setAdapter(adapter);
        AlertDialog picker = a.createDialogBuilder().setView(list)
                .setNegativeButton(a.getString(R.string.cancel), null)
                .setNeutralButton(a.getString(R.string.measure_latency), null).create();
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Row 0 is the automatic header, so location rows are offset by one. Example: position
            // 3 selects locations.get(2).
            if (position == 0) {
                // Clearing the choice comes before autoLocation, though the pick itself depends
                // only on the locations and the current selection.
                a.saveChosenLocation(null);
                String best = a.autoLocation(locations);
                a.selectedLocation = best == null ? "" : best;
            } else {
                String chosen = locations.get(position - 1).optString("id");
                a.saveChosenLocation(chosen);
                a.selectedLocation = chosen;
            }
            picker.dismiss();
            // Rebuilding shows the new location row at once.
            a.buildScreen();
        });
        picker.show();
        // AlertDialog buttons exist only after show. Setting the click listener on the button
        // itself replaces the default dismissal, so the picker stays open while probing.
        Button probe = picker.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (probe != null) {
            probe.setOnClickListener(new ActionClickListener(adapter, a, 4));
        }
    }

    // ---- Latency probes ----

    /** Starts a probe round on the current network path: one TCP measurement per location. */
    public void probeLatencies(boolean manual) {
        // The network-path snapshot taken now goes with every probe, so results from an older path
        // can be recognised.
        final Round round = connectionHolder.snapshot();
        List<JSONObject> locations = filterVlessRealityLocations();
        // Stamped even when no round starts below.
        lastProbeTime = SystemClock.elapsedRealtime();
        // Nothing is probed without a network path, with no locations, or while a round is
        // running.
        if (round == null || locations.isEmpty() || probing) {
            return;
        }
        probing = true;
        final int generation = signInGeneration;
        // Filled only by LocationProbeTask, which runs on the main thread after the post below;
        // the workers never touch it.
        final HashMap roundLatencies = new HashMap();
        // Counts the probes still outstanding in this round; each result task receives it.
        final AtomicInteger pending = new AtomicInteger(locations.size());
        final Map<String, String> names = placeNames(locations);
        // The path's network and boot ids, as strings, go with every result for matchesConnection.
        final String networkId = String.valueOf(round.path.network);
        final String bootId = String.valueOf(round.path.boot);
        for (JSONObject location : locations) {
            final String id = location.optString("id");
            final String host = location.optString("host");
            // Port 443 applies when the location gives none.
            final int port = location.optInt("port", 443);
            seenIds.add(id);
            probeTasks.add(backgroundExecutor.submit(() -> {
                Integer latency = EndpointHelper.Companion.measureTcpLatency(host, port, () -> true);
                // Each result goes back to the main thread with the round's generation, snapshot,
                // shared map, counter and the manual flag.
                mainHandler.post(new LocationProbeTask(this, generation, round, roundLatencies, id, latency, pending, manual, names, networkId, bootId));
            }));
        }
        // The connect button is updated once the round has started.
        updateConnectButton();
    }

    /** The latency to show for a location: a reading of this network from the last five minutes. */
    public Integer getLatencyFor(String id) {
        Integer latency = (Integer) ((HashMap) latencies.first).get(id);
        Long at = (Long) ((HashMap) latencies.second).get(id);
        // A reading older than 300000 ms counts as absent. Example: 80 ms measured 6 minutes ago
        // yields null.
        if (latency == null || at == null || SystemClock.elapsedRealtime() - at > 300000L) {
            return null;
        }
        return latency;
    }

    /** The latency text and 0-4 signal bars (4 below 100 ms, one fewer per step up to 400 ms). */
    public void updateLatencyRow(ProbeRow row, Integer latency, boolean animate) {
        row.latencyText.setText(latency == null ? "" : latency + " ms");
        // Example: 150 ms gives 3 dots, 399 ms gives 2, 400 ms or more gives 1, and no reading
        // gives 0.
        int level = latency == null ? 0 : latency < 100 ? 4 : latency < 200 ? 3 : latency < 400 ? 2 : 1;
        // The old bars view is replaced, not updated in place.
        row.signalSlot.removeAllViews();
        row.signalSlot.addView(new SignalBarsView(this, 4, level), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (animate && latency != null) {
            Animations.animateFadeIn(row.latencyText);
        }
    }

    /** Redraws every latency row on screen from the stored readings. */
    public void refreshLatencyLabels() {
        for (Map.Entry<String, List<ProbeRow>> entry : latencyRows.entrySet()) {
            for (ProbeRow row : entry.getValue()) {
                updateLatencyRow(row, getLatencyFor(entry.getKey()), false);
            }
        }
    }

    /** Cancels the probes of the round under way. */
    public void cancelPendingWork() {
        // A synchronized list must be locked by hand while iterating it. cancel(true) interrupts
        // probes already running.
        synchronized (probeTasks) {
            for (Future<?> future : probeTasks) {
                future.cancel(true);
            }
            probeTasks.clear();
        }
        seenIds.clear();
        // A new round may start right away, because probeLatencies checks this flag.
        probing = false;
    }

    /** True while the probe round still belongs to the current network path. */
    public static boolean matchesConnection(MainActivity a, Round round, String networkId, String bootId) {
        NetworkPath path = (NetworkPath) a.connectionHolder.value;
        // The round must match the holder and its own path, the holder must still have a path, and
        // both ids must equal the strings captured at the start.
        return a.connectionHolder.matches(round, round.path) && path != null
                && String.valueOf(path.network).equals(networkId) && String.valueOf(path.boot).equals(bootId);
    }

    /**
     * Re-reads the current network path. When it changed, the epoch moves on, the probes of the old
     * path stop and the latencies stored for the new path are loaded. A lost network that is the
     * current one leaves no path. The mask is not read: a null argument means "not given".
     */
    public static void refreshLocationCache(MainActivity a, Long availableNetworkHandle, Long lostNetworkHandle, int mask) {
        NetworkPath path = EndpointHelper.currentNetworkId(a);
        // A loss of the current network clears the path, unless the same network was reported
        // available in the same call. Example: lost 5, current 5, no available network gives no
        // path.
        if (path != null && lostNetworkHandle != null && lostNetworkHandle == path.network
                && (availableNetworkHandle == null || availableNetworkHandle != path.network)) {
            path = null;
        }
        LatestValueHolder holder = a.connectionHolder;
        synchronized (holder) {
            // An unchanged path returns here and keeps the stored latencies. The compare and the
            // epoch bump happen under one lock.
            if (java.util.Objects.equals(holder.value, path)) {
                return;
            }
            holder.value = path;
            holder.timestamp++;
        }
        // Only after a change: the old path's probes stop and its readings are cleared.
        a.cancelPendingWork();
        ((HashMap) a.latencies.first).clear();
        ((HashMap) a.latencies.second).clear();
        if (path != null) {
            // Cached readings for the new path are stamped with the current time, so they stay
            // fresh for the next five minutes.
            Long now = SystemClock.elapsedRealtime();
            for (Map.Entry<String, Integer> entry : EndpointHelper.Companion.cachedLatencies(a).entrySet()) {
                ((HashMap) a.latencies.first).put(entry.getKey(), entry.getValue());
                ((HashMap) a.latencies.second).put(entry.getKey(), now);
            }
        }
        // Zeroing lastProbeTime marks that no probe ran on this path.
        a.lastProbeTime = 0;
        a.refreshLatencyLabels();
    }

    /** A network came up: retry the account fetch that failed or was skipped. */
    public static void retryAccountFetch(MainActivity a) {
        // A forced fetch after a failure, or when no account is held.
        if (a.signedIn && (a.hasLoadError || a.accountJson == null)) {
            a.refreshAccount(true, false);
        }
    }

    /** A network was validated: refetch when the last fetch failed or was skipped for lack of network. */
    public static void refetchAccountIfStale(MainActivity a) {
        // fetchSkippedAt later than lastFetchAt means a skip happened after the last attempt, so a
        // forced fetch follows.
        if (a.signedIn && (a.hasLoadError || a.fetchSkippedAt > a.lastFetchAt)) {
            a.refreshAccount(true, false);
        }
    }

    /** Runs task on the worker and hands the result to onSuccess while the activity lives; failures get the usual handling. */
    public static void runOnWorker(MainActivity a, kotlin.jvm.functions.Function0 task, kotlin.jvm.functions.Function1 onSuccess) {
        kotlin.jvm.functions.Function0 done = () -> null;
        // A failure goes through a new ActivityTask with the error, a no-op completion and
        // MainActionHandler kind 8.
        kotlin.jvm.functions.Function1 onFailure = error -> {
            new ActivityTask(a, (Exception) error, done, new MainActionHandler(a, 8)).run();
            return null;
        };
        // The task, its success handler and the failure handler run on the background executor.
        a.backgroundExecutor.execute(new ActivityTask(task, a, onSuccess, onFailure));
    }

    // ---- Update ----

    /** The API origins the update check tries in order: directory, recovery code, built-in (worker thread). */
    public List<String> fetchServerList() {
        // Waits for the client, then asks it for the origins serving the fixed API path given
        // here.
        return readyApi().api.serversFor("https://203.0.113.10/v1");
    }

    /** Records a check result; true when what the screen shows about updates changed. */
    public boolean updateChanged(UpdateInfo result) {
        UpdateInfo previous = currentUpdate;
        // Only a result whose requirement at the current time, ignoring any postponement, is above
        // NONE is kept. Example: a result needing nothing leaves currentUpdate null.
        currentUpdate = result != null && UpdateChecker.INSTANCE.updateRequirement(result, null, 0L, System.currentTimeMillis()) != RequirementLevel.NONE ? result : null;
        // Example: going from null to a required release returns true; the same release again
        // returns false.
        return !java.util.Objects.equals(previous, currentUpdate);
    }

    /** Shows the update dialog for info, or for the waiting or current release when null. */
    public void showUpdateDialog(UpdateInfo info) {
        if (info == null) {
            if (pendingUpdate != null) {
                // Without the permission the pending release keeps waiting, and no dialog opens.
                if (!getPackageManager().canRequestPackageInstalls()) {
                    return;
                }
                info = pendingUpdate;
                pendingUpdate = null;
            } else {
                info = currentUpdate;
                // "Later" postpones an optional update for three days; a required one still shows.
                if (info == null || UpdateChecker.INSTANCE.updateRequirement(info, prefs().getString("update_later_version", null),
                        prefs().getLong("update_later_until", 0L), System.currentTimeMillis()) == RequirementLevel.NONE) {
                    return;
                }
            }
        }
        // An open update dialog blocks a second one.
        if (info == null || (dialog != null && dialog.dialog.isShowing())) {
            return;
        }
        // A required release makes the dialog not cancellable and drops its cancel button.
        boolean required = UpdateChecker.INSTANCE.updateRequirement(info, null, 0L, System.currentTimeMillis()) == RequirementLevel.REQUIRED;
        // The release notes in the app's language, else in English, under the version.
        String notes = info.notes == null ? "" : info.notes.optString(VpnUtils.getAppLanguage(this), info.notes.optString("en"));
        AlertDialog.Builder builder = createDialogBuilder().setTitle(getString(R.string.update_title))
                .setMessage(notes.isEmpty() ? info.latest : info.latest + "\n\n" + notes)
                .setPositiveButton(getString(R.string.update_title), null).setCancelable(!required);
        if (!required) {
            builder.setNegativeButton(getString(R.string.cancel), null);
        }
        AlertDialog alert = builder.create();
        UpdateDialog updateDialog = new UpdateDialog(alert, false);
        dialog = updateDialog;
        alert.show();
        // The listener is set after show, since buttons exist only then; it replaces the default
        // dismissal.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new PrimaryButtonListener(updateDialog, alert, this, info, 2));
        if (!required) {
            // The cancel button gets its own handler with the release, which can record the
            // postponement.
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new ScreenClickHandler(this, info, alert, 0));
        }
    }

    /** Shows the update dialog with the download progress. */
    public void showUpdatePrompt() {
        UpdateState state = VpnUtils.instance().state;
        // During a download, an existing dialog is reused. Otherwise one is opened for the release
        // being downloaded, then given the progress.
        if (state instanceof DownloadProgress) {
            if (dialog == null || !dialog.dialog.isShowing()) {
                showUpdateDialog(((DownloadProgress) state).source);
            }
            if (dialog != null) {
                updateDownloadProgress(dialog, (DownloadProgress) state, true);
            }
        } else {
            showUpdateDialog(currentUpdate);
        }
    }

    public void updateDownloadProgress(UpdateDialog d, DownloadProgress progress, boolean animate) {
        // The message becomes the downloading percentage, from the downloaded and total byte
        // counts.
        d.dialog.setMessage(getString(R.string.update_downloading_percent, UpdateChecker.INSTANCE.percent(progress.downloaded, progress.total)));
    }

    /** The download ended: a file goes to the installer, a failure is shown. */
    public void handleUpdateState() {
        StateHolder holder = VpnUtils.instance();
        UpdateState state = holder.state;
        // The shared state returns to idle before acting, so the same result is not handled twice.
        holder.state = UpdateIdle.INSTANCE;
        if (dialog != null) {
            dialog.dialog.dismiss();
        }
        if (state instanceof FileEntry) {
            File apk = ((FileEntry) state).file;
            String url = ((FileEntry) state).key;
            // Writing the file into the installer is slow I/O, so it runs on a worker.
            backgroundExecutor.execute(() -> install(apk, url));
        } else if (state instanceof FallbackEvent) {
            // States other than a file or a fallback only close the dialog.
            showInfoDialog(getString(R.string.update_title), getString(R.string.update_check_failed));
        }
    }

    /** Hands the downloaded file to the package installer; InstallResult gets its status. */
    private void install(File apk, String url) {
        try {
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(id)) {
                // The length is declared up front from the file. fsync flushes the data to storage
                // before commit.
                try (OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                    java.nio.file.Files.copy(apk.toPath(), out);
                    session.fsync(out);
                }
                Intent result = new Intent(this, InstallResult.class).putExtra("url", url);
                // The session id as request code keeps each session's PendingIntent separate. The
                // intent is mutable because the installer adds its status extras to it.
                session.commit(PendingIntent.getBroadcast(this, id, result, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
            }
        } catch (Exception e) {
            // Any failure in creating, writing or committing is shown in a dialog on the main
            // thread.
            runOnUiThread(() -> showInfoDialog(getString(R.string.update_title), VpnUtils.errorMessage(this, e)));
        }
    }

    // ---- Scanner ----

    /** Opens the recovery-code scanner; onCode gets the code read from the camera or a picture. */
    public void openScanner(ApiCallbackBase onCode) {
        // The scanner is kept in a field so the picture result and the permission answer can reach
        // it.
        scanner = new QrScanner(this, ui, new ImagePickerTask(this), onCode, new LogoutTask(this, 1));
        scanner.show();
    }

    /** The camera permission the open scanner asked for was answered. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The answer to request 76 starts the camera on the open scanner; grantResults is not read
        // here.
        if (requestCode == 76 && scanner != null) {
            scanner.startCamera();
        }
    }

    // ---- Formatting ----

    public String formatBytes(long bytes) {
        // A locale-aware short size, such as "1.2 GB".
        return android.text.format.Formatter.formatShortFileSize(this, bytes);
    }

    public String formatCount(long n) {
        // Uses the app's locale for grouping. Example: 12345 becomes "12,345" in English.
        return NumberFormat.getIntegerInstance(VpnUtils.getLocale(this)).format(n);
    }

    // ---- Dialog helpers ----

    /** Pads the screen by the system bars, the cutout and the keyboard; the insets stay unconsumed. */
    public static void applyWindowInsets(MainActivity a, LinearLayout container, ScrollView scroll, LinearLayout content, View v, WindowInsets insets) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        Insets ime = insets.getInsets(WindowInsets.Type.ime());
        // The bottom takes the larger of the bar inset and the keyboard. Example: a 48 px bar and
        // a 300 px keyboard give 300.
        container.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
    }

    public static TextView createFieldLabel(MainActivity a, int labelRes, EditText field) {
        TextView label = a.ui.createTextView(a.getString(labelRes), 13f, VpnUtils.currentTheme.mutedText, 500);
        // setLabelFor links by view id, so the field needs a real id, as createPasswordInput gives
        // it.
        label.setLabelFor(field.getId());
        return label;
    }

    /** A masked password input; the last field of a form ends with Done, the others with Next. */
    public static EditText createPasswordInput(MainActivity a, String hint, String autofillHint, boolean last) {
        EditText input = a.ui.createEditText(hint);
        // A generated id lets labels point at the field.
        input.setId(View.generateViewId());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setAutofillHints(autofillHint);
        input.setImeOptions(last ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
        // Turning off state saving keeps the typed secret out of the saved instance state.
        input.setSaveEnabled(false);
        return input;
    }

    /** Enables the rename button for a trimmed name of 1 to 80 characters. */
    public static void setButtonEnabledForInput(Button b, EditText input) {
        // Example: "  ab  " trims to 2 characters and enables the button. An empty or 81-character
        // name disables it.
        int length = input.getText().toString().trim().length();
        b.setEnabled(length >= 1 && length <= 80);
    }

    /** Shows message in the dialog's error banner and hides the "code sent" line. */
    public static void showErrorMessage(TextView errorText, TextView infoText, LinearLayout errorBanner, String message) {
        errorText.setText(message);
        infoText.setVisibility(View.INVISIBLE);
        // The fade runs only when the banner appears, so repeated errors just replace the text.
        if (errorBanner.getVisibility() != View.VISIBLE) {
            errorBanner.setVisibility(View.VISIBLE);
            Animations.animateFadeIn(errorBanner);
        }
    }

    /** The password dialog enters or leaves its saving state. */
    public static void applySavingState(kotlin.jvm.internal.Ref.BooleanRef saving, Button save, MainActivity a, ArrayList inputs, ArrayList fieldViews, Button cancel, AlertDialog dialog, kotlin.jvm.internal.Ref.ObjectRef forgotButtonRef, kotlin.jvm.internal.Ref.BooleanRef sendingCode, kotlin.jvm.internal.Ref.BooleanRef codeMode, boolean hasPassword, EditText newPassword, EditText confirmPassword, EditText codeInput, EditText currentPassword, boolean savingNow) {
        // The flag is set first, because both update calls at the end read it.
        saving.element = savingNow;
        save.setText(a.getString(savingNow ? R.string.saving : R.string.save));
        for (Object input : inputs) {
            // Null slots stand for fields the form does not have and are skipped.
            if (input != null) {
                ((View) input).setEnabled(!savingNow);
            }
        }
        for (Object view : fieldViews) {
            ((View) view).setEnabled(!savingNow);
        }
        cancel.setEnabled(!savingNow);
        // A dialog that is saving cannot be closed with back or by touching outside.
        dialog.setCancelable(!savingNow);
        updateResendButton(forgotButtonRef, a, sendingCode, codeMode, saving);
        updateSaveEnabled(save, hasPassword, newPassword, confirmPassword, saving, sendingCode, codeMode, codeInput, currentPassword);
    }

    /** Save needs no save or code request running, both new fields and, with a password, the current secret. */
    public static void updateSaveEnabled(Button save, boolean hasPassword, EditText newPassword, EditText confirmPassword, kotlin.jvm.internal.Ref.BooleanRef saving, kotlin.jvm.internal.Ref.BooleanRef sendingCode, kotlin.jvm.internal.Ref.BooleanRef codeMode, EditText codeInput, EditText currentPassword) {
        // Example: with both new fields filled, no save and no code request, Save is enabled; with
        // a password set it also needs the code in code mode, or the current password otherwise.
        boolean enabled = !saving.element && !sendingCode.element && newPassword.length() > 0 && confirmPassword.length() > 0;
        if (enabled && hasPassword) {
            EditText secret = codeMode.element ? codeInput : currentPassword;
            enabled = secret != null && secret.length() > 0;
        }
        save.setEnabled(enabled);
    }

    /** "Forgot password", "Sending…" or "Resend code", usable while nothing is running. */
    public static void updateResendButton(kotlin.jvm.internal.Ref.ObjectRef forgotButtonRef, MainActivity a, kotlin.jvm.internal.Ref.BooleanRef sendingCode, kotlin.jvm.internal.Ref.BooleanRef codeMode, kotlin.jvm.internal.Ref.BooleanRef saving) {
        Button button = (Button) forgotButtonRef.element;
        if (button == null) {
            return;
        }
        // "Sending" wins over "resend code", which wins over "forgot password".
        button.setText(a.getString(sendingCode.element ? R.string.sending : codeMode.element ? R.string.resend_code : R.string.forgot_password));
        button.setEnabled(!sendingCode.element && !saving.element);
    }

    /** The feedback dialog enters or leaves its sending state. */
    public static void applySendingState(kotlin.jvm.internal.Ref.BooleanRef sending, Button send, MainActivity a, EditText input, Button cancel, AlertDialog dialog, boolean sendingNow) {
        // The flag is set first, because updateSubmitState reads it.
        sending.element = sendingNow;
        send.setText(a.getString(sendingNow ? R.string.sending : R.string.send));
        input.setEnabled(!sendingNow);
        cancel.setEnabled(!sendingNow);
        dialog.setCancelable(!sendingNow);
        updateSubmitState(send, sending, input);
    }

    /** Send is enabled for a valid message while no send is running. */
    public static void updateSubmitState(Button send, kotlin.jvm.internal.Ref.BooleanRef sending, EditText input) {
        // Message validity is judged by ReportBuilder on the current text.
        send.setEnabled(!sending.element && ReportBuilder.isMessageValid(input.getText().toString(), false));
    }
}
