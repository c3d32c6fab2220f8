package app.ui;

import static app.ui.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.ListView;

import com.talvenia.app.ConnectionService;
import com.talvenia.app.HomeWidget;
import com.talvenia.app.MainActivity;
import com.talvenia.app.QuickTile;
import com.talvenia.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowVpnService;

import standin.ShadowEngine;

/** Connecting and disconnecting, the widget and the tile, the lease, retries and the connect outcomes, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {
    @BeforeClass
    public static void server() throws Exception {
        startServer();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A home-screen widget is added: the launcher binds an id and the system sends the provider its update. */
    static int addWidget(ShadowAppWidgetManager widgets) {
        widgets.bindAppWidgetId(1, new ComponentName(app(), HomeWidget.class));
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app(), HomeWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}));
        assertTrue(settle(() -> widgets.getViewFor(1) != null, 15000));
        return 1;
    }

    /** A new account, signed in through the app's sign-in screen: the home screen. */
    static MainActivity signedIn() {
        return signUp("conn" + System.nanoTime() + "@example.com");
    }

    static ServiceController<ConnectionService> service;

    @After
    public void down() {
        if (ConnectionService.instance != null && service != null) service.destroy();
        service = null;
        QuickTile.instance = null;
        ShadowVpnService.reset();
    }

    /** The home screen's connect button, VPN consent (request 72), the service, engine, status, widget, tile, notification; and the disconnect. */
    @Test
    public void connectAndDisconnectFromHome() throws Exception {
        MainActivity a = signedIn();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        int widget = addWidget(widgets);
        QuickTile tile = Robolectric.buildService(QuickTile.class).create().get();
        tile.onStartListening();
        // No consent yet: the system's consent screen answers under request 72; refused, nothing starts.
        a.connectButton.performClick();
        ShadowActivity.IntentForResult consent = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(72, consent.requestCode);
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app()).peekNextStartedService());
        a.connectButton.performClick();
        consent = shadowOf(a).getNextStartedActivityForResult();
        ShadowVpnService.setPrepareResult(null);
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, null);
        // Shown as on a phone (the host reports the window hidden); while the service's connect waits (its lock held,
        // as a slow network would), the button shows the attempt: its spinner shows and turns.
        a.connectButton.onVisibilityAggregated(true);
        service = Robolectric.buildService(ConnectionService.class, shadowOf(app()).getNextStartedService()).create();
        synchronized (service.get()) {
            service.startCommand(0, 1);
            assertTrue(tick(() -> "connecting".equals(a.connectButton.getState())
                    && a.connectButton.spinner.getVisibility() == View.VISIBLE && a.connectButton.rotateAnimator != null, 2));
        }
        awaitState("connected");
        Map<String, String> engine = ShadowEngine.runningConfig();
        String api = System.getProperty("talvenia.api");
        assertEquals("127.0.0.1", engine.get("ADDRESS"));
        assertEquals(api.substring(api.lastIndexOf(':') + 1), engine.get("PORT"));
        assertEquals("www.example.com", engine.get("SNI"));
        assertEquals("chrome", engine.get("FP"));
        assertTrue(engine.get("ID").matches("[0-9a-f-]{36}") && !engine.get("PBK").isEmpty());
        assertTrue(serverLog().contains("HTTP POST /v1/connect 200"));
        // Auto: the server picked the place (its city: the least loaded one)
        String place = a.placeName(ConnectionService.activeLocation);
        assertTrue(place, place.matches("Singapore|Jakarta|Tokyo"));
        assertTrue(screenTexts(a), screenTexts(a).contains("[Connected to " + place + "]"));
        assertEquals("[" + place + "][Connected]", texts(widgets.getViewFor(widget)));
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals(place, tile.getQsTile().getSubtitle());
        assertEquals("Connected", shadowOf(app().getSystemService(NotificationManager.class)).getNotification(ConnectionService.NOTIFICATION_ID)
                .extras.getString("android.title"));
        String device = new SecureVault(app()).readVaultJson().optString("deviceId");

        disconnect(a, service);
        assertNull(ShadowEngine.runningConfig());
        assertTrue(settle(() -> serverLog().contains("HTTP POST /v1/devices/" + device + "/disconnect 200"), 15000));
        assertTrue(screenTexts(a).contains("[Not connected]"));
        assertEquals("[Auto][Not connected]", texts(widgets.getViewFor(widget)));
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertEquals(0, shadowOf(app().getSystemService(NotificationManager.class)).size());
    }

    /** A widget tap opens the app while Android still has to ask for VPN consent, else connects; a tile tap disconnects. */
    @Test
    public void widgetAndTileToggle() throws Exception {
        MainActivity a = signedIn();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        int widget = addWidget(widgets);
        QuickTile tile = Robolectric.buildService(QuickTile.class).create().get();
        tile.onStartListening();
        assertTrue(texts(widgets.getViewFor(widget)) + " " + tile.getQsTile().getSubtitle(),
                settle(() -> texts(widgets.getViewFor(widget)).equals("[Auto][Not connected]")
                && "Not connected".equals(tile.getQsTile().getSubtitle()), 15000));
        // A place chosen in the app's picker shows on the widget.
        HomeJobsTest.clickRow(root(a), "Auto");
        ListView list = (ListView) shadowOf((AlertDialog) dialog()).getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).startsWith("[Tokyo]")) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        assertTrue(texts(widgets.getViewFor(widget)), settle(() -> texts(widgets.getViewFor(widget)).equals("[Tokyo][Not connected]"), 15000));
        shadowOf(app()).clearNextStartedActivities();
        widgets.getViewFor(widget).findViewById(R.id.widget_toggle).performClick();
        assertTrue(settle(() -> shadowOf(app()).peekNextStartedActivity() != null, 15000));
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app()).peekNextStartedService());

        ShadowVpnService.setPrepareResult(null);
        widgets.getViewFor(widget).findViewById(R.id.widget_toggle).performClick();
        assertTrue(settle(() -> shadowOf(app()).peekNextStartedService() != null, 15000));
        service = deliver(null);
        awaitState("connected");
        assertEquals("[" + a.placeName(ConnectionService.activeLocation) + "][Connected]", texts(widgets.getViewFor(widget)));
        assertTrue(settle(() -> tile.getQsTile().getState() == Tile.STATE_ACTIVE, 15000));

        tile.onClick();
        assertTrue(settle(() -> shadowOf(app()).peekNextStartedService() != null, 15000));
        deliver(service);
        awaitState("disconnected");
        assertNull(ShadowEngine.runningConfig());
        assertTrue(settle(() -> tile.getQsTile().getState() == Tile.STATE_INACTIVE, 15000));
        assertEquals("[Tokyo][Not connected]", texts(widgets.getViewFor(widget)));
    }

    /** The lease alarm renews the lease; after a reboot the connection that was on resumes, but not twice in one boot. */
    @Test
    public void leaseAlarmAndResumeAfterBoot() throws Exception {
        MainActivity a = signedIn();
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.BOOT_COUNT, 1);
        service = connect(a);
        awaitState("connected");
        String location = ConnectionService.activeLocation;
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        long renewed = count("HTTP POST /v1/lease 200");
        alarm.operation.send();
        assertTrue(settle(() -> count("HTTP POST /v1/lease 200") == renewed + 1, 10000));
        assertTrue(settle(() -> alarms.peekNextScheduledAlarm() != null, 15000));

        // The phone goes down with the connection on, and starts again.
        service.destroy();
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.BOOT_COUNT, 2);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(settle(() -> shadowOf(app()).peekNextStartedService() != null, 15000));
        Intent resume = shadowOf(app()).peekNextStartedService();
        assertTrue(resume.getBooleanExtra("resume", false));
        service = deliver(null);
        awaitState("connected");
        assertEquals(location, ConnectionService.activeLocation);
        assertNotNull(ShadowEngine.runningConfig());

        // Opened again in the same boot (after a Force stop): no resume.
        service.destroy();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle(() -> false, 1000);
        assertNull(shadowOf(app()).peekNextStartedService());
        assertEquals("disconnected", ConnectionService.state);
    }

    /** A connect from the home screen to the given location (null: Auto) that the server refuses: what the screen then shows. */
    static String refused(MainActivity a, String location) throws Exception {
        a.saveChosenLocation(location);
        a.buildScreen();
        service = connect(a);
        awaitState("disconnected");
        assertNotNull(ConnectionService.lastStatus.error);
        assertNull(ShadowEngine.runningConfig());
        service.destroy();
        return screenTexts(a);
    }

    /** Connect outcomes that end the attempt at once: location unknown, device limit, expired plan; each shown on the home screen. */
    @Test
    public void connectOutcomes() throws Exception {
        MainActivity a = signedIn();
        long connected = count("HTTP POST /v1/connect 200");
        String unknown = refused(a, "zz-gone");
        assertTrue(unknown, unknown.contains("[This location is not available right now.]") && unknown.contains("[Try another location]"));
        String token = new SecureVault(app()).readVaultJson().optString("token");
        call("POST", "/links", token, new JSONObject().put("name", "one"));
        call("POST", "/links", token, new JSONObject().put("name", "two"));
        long full = count("HTTP POST /v1/connect 403");
        String limit = refused(a, null);
        assertTrue(limit, limit.contains("[Your plan's device limit is reached. Remove a device first.]"));
        assertEquals(full + 1, count("HTTP POST /v1/connect 403"));
        call("POST", "/standin/expire", token, new JSONObject());
        String expired = refused(a, null);
        assertTrue(expired, expired.contains("[Your plan has expired.]"));
        assertEquals(connected, count("HTTP POST /v1/connect 200"));
    }

    /**
     * A connect to a location the server has blocked is retried; a network change retries it at once and makes
     * the home screen re-read the network; it gives up with the reason and another location offered; then the callbacks
     * of the ended session change nothing.
     */
    @Test
    public void networkChangesRetryAndStaleCallbacks() throws Exception {
        MainActivity a = signedIn();
        a.saveChosenLocation("us-lax");
        a.buildScreen();
        long before = count("HTTP POST /v1/connect 503");
        service = connect(a);
        // the first attempt, then its retry after the pause
        assertTrue(settle(() -> count("HTTP POST /v1/connect 503") == before + 2, 10000));
        assertEquals("connecting", ConnectionService.state);
        List<ConnectivityManager.NetworkCallback> callbacks = new ArrayList<>(
                shadowOf(app().getSystemService(ConnectivityManager.class)).getNetworkCallbacks());
        Network network = ShadowNetwork.newInstance(7);
        for (int tries = 3; tries <= 6; tries++) {
            long n = before + tries;
            for (ConnectivityManager.NetworkCallback callback : callbacks) callback.onAvailable(network);
            // at once: the next pause would be 3 s or more
            assertTrue(settle(() -> count("HTTP POST /v1/connect 503") == n, 2500));
        }
        assertEquals(Long.valueOf(network.getNetworkHandle()), a.defaultNetworkHandle);
        awaitState("disconnected");
        String screen = screenTexts(a);
        assertTrue(screen, screen.contains("[This location is not available right now.]") && screen.contains("[Try another location]"));

        for (ConnectivityManager.NetworkCallback callback : callbacks) callback.onAvailable(network);
        settle(() -> false, 1500);
        assertEquals(before + 6, count("HTTP POST /v1/connect 503"));
        assertEquals("disconnected", ConnectionService.state);
    }
}
