package app.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.os.Build;

import com.talvenia.app.ConnectionService;

import kotlin.jvm.functions.Function1;
import platform.OsInfo;
import storage.FileStore;
import kotlin.text.StringsKt;

import java.io.File;
import java.net.Inet6Address;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Process-wide holder for the one background executor and the reliability store. All members are
 * static, so every caller shares the same queue.
 */
public final class DeviceIdentity {
    public static final DeviceIdentity instance = new DeviceIdentity();
    /**
     * There is a single worker thread, so background tasks and the diagnostics status probe run
     * one at a time, in submission order. Variant 5 of the factory gives daemon threads named
     * "reliability".
     */
    public static final ExecutorService executor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(5));
    public static final AtomicBoolean inFlight = new AtomicBoolean(false);
    public static EventBatcher reliabilityStore;
    public static DeviceIdleReceiver connectionMonitor;

    public static void reportReason(ConnectionService service, String reason) {
        ErrorCategory category;
        // Reasons are matched as exact strings. Any other text, including a change in case or
        // wording, is reported as OTHER.
        switch (reason) {
            case "location down, Auto moves":
                category = ErrorCategory.LOCATION_DOWN;
                break;
            case "engine stopped":
                category = ErrorCategory.ENGINE;
                break;
            case "settings change failed":
                category = ErrorCategory.ENGINE;
                break;
            case "lease expired":
                category = ErrorCategory.LEASE;
                break;
            case "tunnel health failed twice":
                category = ErrorCategory.HEALTH;
                break;
            case "server move failed":
                category = ErrorCategory.MOVE;
                break;
            default:
                category = ErrorCategory.OTHER;
                break;
        }
        runInBackground(service, new DropRecorder(category, 0));
    }

    /**
     * The task gets the application context when there is one and falls back to the given context
     * otherwise.
     */
    public static void runInBackground(Context context, Function1 task) {
        Context appContext = context.getApplicationContext();
        Context safe = appContext != null ? appContext : context;
        try {
            // If the executor rejects the task (for example after shutdown), it is dropped
            // silently and never runs.
            executor.execute(new BackgroundRefresh(task, safe, 1));
        } catch (RejectedExecutionException e) {
            // shutting down
        }
    }

    /**
     * Returns null when there is no ConnectivityManager or any lookup throws. Returns a NONE
     * snapshot with all flags false when there is no active network or its capabilities are
     * unknown.
     */
    public static NetworkReport snapshotNetwork(Context context) {
        try {
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            Network network = cm != null ? cm.getActiveNetwork() : null;
            NetworkCapabilities capabilities = network != null ? cm.getNetworkCapabilities(network) : null;
            if (cm == null) return null;
            if (network == null || capabilities == null) {
                return new NetworkReport(NetworkType.NONE, false, false, false);
            }
            NetworkType type = getNetworkType(capabilities);
            boolean internet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            boolean captivePortal = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
            boolean ipv6 = false;
            LinkProperties properties = cm.getLinkProperties(network);
            if (properties != null) {
                List<RouteInfo> routes = properties.getRoutes();
                if (routes != null && !routes.isEmpty()) {
                    for (RouteInfo route : routes) {
                        // IPv6 counts only when a default route has an IPv6 destination. Other
                        // IPv6 routes are ignored.
                        if (route.isDefaultRoute() && route.getDestination().getAddress() instanceof Inet6Address) {
                            ipv6 = true;
                            break;
                        }
                    }
                }
            }
            return new NetworkReport(type, internet, captivePortal, ipv6);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The order of the checks sets precedence. A network that reports both Wi-Fi and cellular
     * transport is reported as WIFI.
     */
    public static NetworkType getNetworkType(NetworkCapabilities capabilities) {
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return NetworkType.WIFI;
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return NetworkType.CELLULAR;
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return NetworkType.ETHERNET;
        return NetworkType.OTHER;
    }

    /**
     * Built on the first call and reused afterwards. The context is only read on that first call,
     * to place reliability.json in the files directory.
     */
    public static EventBatcher getReliabilityStore(Context context) {
        if (reliabilityStore == null) {
            reliabilityStore = new EventBatcher(new FileStore(new File(context.getFilesDir(), "reliability.json")));
        }
        return reliabilityStore;
    }

    public static JSONObject buildDiagnostics(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) appContext = context;
        long generatedAt = System.currentTimeMillis();
        EndpointHelper endpoint = new EndpointHelper();
        ReliabilityReport reliability = null;
        try {
            // The snapshot waits behind any task already queued on the single-thread executor.
            // After 3 seconds, or on any failure, reliability stays null and the report is built
            // without it.
            reliability = (ReliabilityReport) executor.submit(new StatusLoader(appContext)).get(3, TimeUnit.SECONDS);
        } catch (Exception e) {
            // the reliability snapshot stays null
        }
        try {
            String id = EndpointHelper.prefsInstance.getPrefs(appContext).getString("chosen_location", null);
            // A missing or blank saved location means Auto, which is reported as "auto" further
            // down.
            Object picked = (id == null || StringsKt.isBlank(id)) ? AutoChoice.INSTANCE : new PickedItem(id);
            String chosenId = picked instanceof PickedItem ? ((PickedItem) picked).id : null;

            ManagedState managedState = ResumeHelper.reloadAlwaysOnState(appContext);
            String activeState = ConnectionService.state;
            String activeId = ConnectionService.activeLocation;
            // currentState must not be null here. The active id is dropped while disconnected or
            // when blank.
            if (activeState.equals("disconnected") || StringsKt.isBlank(activeId)) {
                activeId = null;
            }
            LinkedHashMap merged = new LinkedHashMap(EndpointHelper.cachedLatencies(appContext));
            // The live latency replaces the stored value for the active location only while
            // connected and only when a measurement exists. The LinkedHashMap keeps the stored
            // order, and a new key is appended at the end.
            if ("connected".equals(activeState) && activeId != null && ConnectionService.latencyKnown) {
                merged.put(activeId, ConnectionService.lastLatency);
            }
            String release = Build.VERSION.RELEASE;
            Integer sdk = Build.VERSION.SDK_INT;
            String[] abis = Build.SUPPORTED_ABIS;
            String arch = null;
            // Only the first, preferred ABI is reported. For example, "arm64-v8a" becomes "arm64",
            // "armeabi-v7a" becomes "arm", and "x86_64" is kept as is.
            if (abis.length != 0) {
                String primaryAbi = abis[0];
                if (primaryAbi != null) {
                    arch = StringsKt.startsWith(primaryAbi, "arm64", false) ? "arm64"
                            : StringsKt.startsWith(primaryAbi, "armeabi", false) ? "arm" : primaryAbi;
                }
            }
            OsInfo device = new OsInfo(sdk, arch);
            String locId = chosenId == null ? "auto" : chosenId;
            ProtectionStats protectionStats = ProtectionStats.INSTANCE;
            Boolean blockAdsEnabled = ProtectionStats.isBlockAdsEnabled(appContext);
            String language = VpnUtils.getAppLanguage(appContext);
            Boolean systemManaged = managedState.systemManaged;
            Boolean lockdown = managedState.lockdown;
            ClientInfo client = new ClientInfo(locId, blockAdsEnabled, language, systemManaged, lockdown);
            ServiceBundle vpn = new ServiceBundle(activeState, activeId, merged);
            NetworkReport network = snapshotNetwork(appContext);
            return VpnUtils.buildDiagnostics(generatedAt, endpoint, device, client, vpn, network, reliability);
        } catch (Exception e) {
            return VpnUtils.buildDiagnostics(generatedAt, endpoint, null, null, null, null, null);
        }
    }

}
