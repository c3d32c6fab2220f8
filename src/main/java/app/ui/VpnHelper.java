/*
 * Static helpers for the connection status display and the quick settings tile. computeSignature
 * joins the displayed state into one string, and checkSignature schedules a background refresh
 * through runOffMain only when that string differs from lastSignature. runOffMain and postCallback
 * queue work on one shared single-thread executor. snapshot gathers a StatusInput, statusText and
 * locationLabel turn state into localized text, and quickToggle acts on a tile tap and returns any
 * step the app still has to take.
 */
package app.ui;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import com.talvenia.app.ConnectionService;
import com.talvenia.app.MainActivity;
import com.talvenia.app.R;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class VpnHelper {
    /**
     * Volatile so a value written on one thread is seen by the thread running checkSignature.
     */
    public static volatile String lastSignature;
    /**
     * One worker thread, so queued tasks run one at a time in the order they were submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(4));

    /**
     * DISCONNECT_IN_APP gets the app's disconnect action and any other action opens the main
     * screen; NEW_TASK lets a non-activity context start it, and SINGLE_TOP with CLEAR_TOP reuse
     * an existing MainActivity instead of stacking another.
     */
    public static Intent buildIntent(Context context, TileAction action) {
        Intent intent = new Intent(context, MainActivity.class)
                .setAction(action == TileAction.DISCONNECT_IN_APP ? "com.talvenia.app.action.DISCONNECT"
                : "android.intent.action.MAIN").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intrinsics.checkNotNullExpressionValue(intent, "addFlags(...)");
        return intent;
    }

    public static void checkSignature(ConnectionService service) {
        String signature;
        try {
            // If the signature cannot be computed, no refresh is scheduled.
            signature = computeSignature(service);
        } catch (Exception e) {
            return;
        }
        // An unchanged signature means nothing shown would change, so the refresh is skipped.
        if (Intrinsics.areEqual(signature, lastSignature)) {
            return;
        }
        runOffMain(service, null);
    }

    // Joins everything the status display depends on, so changes can be detected
    public static String computeSignature(Context context) {
        String currentStatus = ConnectionService.state;
        String serverId = ResumeHelper.currentLocation();
        String location = chosenLocation(context);
        // Fields are joined with "|" and no prefix, suffix or limit, and a null location becomes
        // empty; state "connected", server "a", no pick, always-on true and lockdown false give
        // "connected|a||true|false".
        return CollectionsKt.joinToString(ArraysKt.asList(new Object[]{currentStatus, serverId, location == null ? "" : location,
                ConnectionService.alwaysOn, ConnectionService.alwaysOnLockdown}), "|", "", "", -1, "...", null);
    }

    public static StatusInput snapshot(Context context) {
        ManagedState settings;
        // While a session is active the service's live always-on flags are used; otherwise the
        // saved state is loaded.
        if (ConnectionService.activeSession != null) {
            boolean alwaysOn = ConnectionService.alwaysOn;
            boolean lockdown = ConnectionService.alwaysOnLockdown;
            settings = new ManagedState(alwaysOn, lockdown);
        } else {
            settings = ResumeHelper.loadAlwaysOnState(context);
        }
        boolean signedIn = false;
        try {
            // Signed in means the vault JSON has a non-blank token; any failure while reading
            // counts as signed out.
            String token = new SecureVault(context).readVaultJson().optString("token");
            Intrinsics.checkNotNullExpressionValue(token, "optString(...)");
            signedIn = !StringsKt.isBlank(token);
        } catch (Exception e) {}
        String currentStatus = ConnectionService.state;
        boolean vpnAllowed;
        try {
            AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
            // From API 29 the platform offers unsafeCheckOpNoThrow for string op names; the result
            // must be MODE_ALLOWED; any other mode or an exception means not allowed.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? appOps.unsafeCheckOpNoThrow("android:activate_vpn", android.os.Process.myUid(),
                    context.getPackageName())
                    : appOps.checkOpNoThrow("android:activate_vpn", android.os.Process.myUid(),
                    context.getPackageName())) == AppOpsManager.MODE_ALLOWED) {
                vpnAllowed = true;
            } else {
                vpnAllowed = false;
            }
        } catch (Exception e) {
            vpnAllowed = false;
        }
        boolean alwaysOn = settings.systemManaged;
        boolean lockdown = settings.lockdown;
        String serverId = ResumeHelper.currentLocation();
        String location = chosenLocation(context);
        // Every field is read on each call, so the snapshot reflects the state at the moment of
        // the call.
        return new StatusInput(currentStatus, signedIn, vpnAllowed, alwaysOn, lockdown, serverId, location);
    }

    public static String chosenLocation(Context context) {
        // A stored non-blank value becomes a PickedItem and anything else becomes AutoChoice; only
        // a PickedItem yields an id, so a missing or blank value returns null, meaning Auto.
        String stored = EndpointHelper.prefsInstance.getPrefs(context).getString("chosen_location", null);
        Object choice;
        if (stored != null && !StringsKt.isBlank(stored)) {
            choice = new PickedItem(stored);
        } else {
            choice = AutoChoice.INSTANCE;
        }
        PickedItem chosen;
        if (choice instanceof PickedItem) {
            chosen = (PickedItem) choice;
        } else {
            chosen = null;
        }
        if (chosen != null) {
            return chosen.id;
        }
        return null;
    }

    public static String locationLabel(Context context, StatusPlace choice) {
        // A LocationId is named from the stored location_names data; AUTO and SIGN_IN use
        // localized strings, and any other place throws NoWhenBranchMatchedException.
        if (choice instanceof LocationId) {
            return EndpointHelper.displayName(
                    EndpointHelper.prefsInstance.getPrefs(context).getString("location_names", null), ((LocationId) choice).id);
        }
        if (choice.equals(EndpointHelper.AUTO)) {
            return VpnUtils.getLocalizedString(context, R.string.auto);
        }
        if (!choice.equals(EndpointHelper.SIGN_IN)) {
            throw new kotlin.NoWhenBranchMatchedException();
        }
        return VpnUtils.getLocalizedString(context, R.string.sign_in);
    }

    public static void runOffMain(Context context, kotlin.jvm.functions.Function0 callback) {
        Context applicationContext = context.getApplicationContext();
        // The application context is queued where one exists, so the task does not hold the
        // caller's context.
        Context appContext = applicationContext != null ? applicationContext : context;
        try {
            executor.execute(new MainUiTask(appContext, callback, 6));
            return;
        } catch (RejectedExecutionException e) {
            if (callback != null) {
                callback.invoke();
            }
            return;
        }
    }

    public static String statusText(Context context, ViewState info) {
        StatusPlace place = info.place;
        boolean isLocationId = place instanceof LocationId;
        String label = null;
        LocationId id;
        // Only a LocationId gets a label, so other places always fall through to the plain status
        // text.
        if (isLocationId) {
            id = (LocationId) place;
        } else {
            id = null;
        }
        if (id != null) {
            label = locationLabel(context, id);
        }
        ConnectionLook look = info.look;
        // CONNECTED and CONNECTING with a label use the formatted "to" strings; every other case
        // shows the localized status.
        if (look == ConnectionLook.CONNECTED && label != null) {
            return VpnUtils.getLocalizedString(context, R.string.connected_to, label);
        }
        if (look == ConnectionLook.CONNECTING && label != null) {
            return VpnUtils.getLocalizedString(context, R.string.connecting_to, label);
        }
        return VpnUtils.getLocalizedString(context, info.status);
    }

    // Handles a tap on the quick settings tile; returns what the app still has to do, if anything
    public static TileAction quickToggle(Context context, ConnectionLook drawn, StatusInput now) {
        Intrinsics.checkNotNullParameter(now, "now");
        ConnectionLook current = VpnUtils.parseStatus(now.status);
        ConnectionLook disconnected = ConnectionLook.DISCONNECTED;
        TileAction result = null;
        // Acts only when the tile as drawn and the current state agree on being disconnected; if
        // they differ, for example drawn DISCONNECTED while now CONNECTED, the tap only logs and
        // returns null.
        if ((drawn == disconnected ? 1 : 0) == (current == disconnected ? 1 : 0)) {
            TileAction action = VpnUtils.disconnectAction(now);
            int ordinal = action.ordinal();
            // Branches on ordinal, so reordering TileAction changes this behaviour.
            if (ordinal != 0) {
                // Actions other than the first two are handed back for the app to carry out.
                if (ordinal != 1) {
                    return action;
                }
                Log.i("TunnelApp", "quick toggle: disconnect");
                try {
                    // A refused disconnect is only logged with the exception's class name, and the
                    // method then returns null.
                    ResumeHelper.requestDisconnect(context);
                } catch (Exception e) {
                    Log.i("TunnelApp", "quick disconnect not allowed: ".concat(e.getClass().getSimpleName()));
                }
            } else {
                String location = now.fallbackLocation;
                openApp: {
                    prepared: {
                        try {
                            // prepare returns null when VPN consent is already given; a non-null
                            // result or an exception means Android must show its dialog, so the
                            // app is opened instead.
                            if (VpnService.prepare(context) == null) {
                                break prepared;
                            }
                        } catch (Exception e) {}
                        Log.i("TunnelApp", "quick toggle: Android asks for its VPN dialog");
                        break openApp;
                    }
                    try {
                        Log.i("TunnelApp",
                                "quick toggle: connect to ".concat(location == null ? "Auto" : "the picked location"));
                        // Starts the service in the foreground with a CONNECT action; an empty
                        // location extra stands for Auto, success returns null, and a refused
                        // start falls through to OPEN_APP.
                        context.startForegroundService(new Intent(context, ConnectionService.class).setAction("CONNECT")
                                .putExtra("location", location == null ? "" : location));
                        return null;
                    } catch (Exception e) {
                        Log.i("TunnelApp", "quick connect not allowed: ".concat(e.getClass().getSimpleName()));
                    }
                }
                result = TileAction.OPEN_APP;
            }
            return result;
        }
        String drawnName = drawn.name();
        Locale locale = Locale.ROOT;
        String drawnLower = drawnName.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(drawnLower, "toLowerCase(...)");
        String currentLower = current.name().toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(currentLower, "toLowerCase(...)");
        // Names are lowercased with Locale.ROOT so the log text does not depend on the device
        // language.
        Log.i("TunnelApp", "quick toggle: drawn " + drawnLower + ", now " + currentLower + ": redrawn only");
        return null;
    }

    public static void postCallback(Context context, kotlin.jvm.functions.Function1 callback) {
        Context applicationContext = context.getApplicationContext();
        Context appContext = applicationContext != null ? applicationContext : context;
        try {
            // Unlike runOffMain, a refused task is dropped without running the callback.
            executor.execute(new CallbackTask(callback, appContext, 0));
        } catch (RejectedExecutionException e) {}
    }
}
