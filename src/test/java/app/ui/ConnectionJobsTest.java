package app.ui;

import static app.ui.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talvenia.app.ConnectionService;
import com.talvenia.app.HomeWidget;
import com.talvenia.app.MainActivity;
import com.talvenia.app.QuickTile;
import com.talvenia.app.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowVpnService;

import standin.ShadowEngine;

/** Jobs 5, 14, 15, 16 and 19 of ../shared/jobs.md, and the connect outcomes, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {
    @BeforeClass
    public static void server() throws Exception {
        startServer();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the service the app asked the system to start (CONNECT or DISCONNECT), as the system does. */
    static ServiceController<ConnectionService> deliver(ServiceController<ConnectionService> service) {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertNotNull("no service start", intent);
        if (service == null) {
            return Robolectric.buildService(ConnectionService.class, intent).create().startCommand(0, 1);
        }
        return service.withIntent(intent).startCommand(0, 2);
    }

    /** A home-screen widget is added: the launcher binds an id and the system sends the provider its update. */
    static int addWidget(ShadowAppWidgetManager widgets) {
        widgets.bindAppWidgetId(1, new ComponentName(app(), HomeWidget.class));
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app(), HomeWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}));
        assertTrue(settle(() -> widgets.getViewFor(1) != null, 5000));
        return 1;
    }

    static String serverLog() throws Exception {
        return new String(Files.readAllBytes(new File(serverDir(), "server.log").toPath()));
    }

    static final String PASSWORD = "connect-pass-42";

    /** One call to the stand-in server's API (the JSON reply). */
    static JSONObject call(String method, String path, JSONObject body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("talvenia.api") + "/v1" + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        }
        java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
    }

    /** Creates an account through the server's API (proof of work, emailed code, password); returns the email. */
    static String account() throws Exception {
        String email = "conn" + System.nanoTime() + "@example.com";
        JSONObject ch = call("GET", "/auth/challenge", null, null);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        long n = 0;
        while (!HexFormat.of().formatHex(sha.digest((ch.getString("salt") + n).getBytes("UTF-8"))).equals(ch.getString("challenge"))) n++;
        call("POST", "/auth/start", new JSONObject().put("email", email).put("proof",
                new JSONObject().put("salt", ch.getString("salt")).put("number", n).put("signature", ch.getString("signature"))), null);
        call("POST", "/auth/verify", new JSONObject().put("email", email).put("code", lastCode(email, "signin")).put("password", PASSWORD), null);
        return email;
    }

    /** The first clickable view under root showing text. */
    static View button(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && root.isClickable() && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static List<EditText> fields(View root, List<EditText> out) {
        if (root.getVisibility() == View.VISIBLE && root instanceof EditText) out.add((EditText) root);
        if (root.getVisibility() == View.VISIBLE && root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) fields(((ViewGroup) root).getChildAt(i), out);
        return out;
    }

    /** A new account, signed in through the app's sign-in screen with email and password: the home screen. */
    static MainActivity signedIn() throws Exception {
        String email = account();
        MainActivity a = launch().get();
        View root = a.getWindow().getDecorView();
        assertTrue(settle(() -> button(root, "Sign in") != null, 20000));
        button(root, "Sign in").performClick();
        settle(() -> false, 300);
        fields(root, new ArrayList<>()).get(0).setText(email);
        button(root, "Continue").performClick();
        settle(() -> fields(root, new ArrayList<>()).size() > 1, 10000);
        List<EditText> f = fields(root, new ArrayList<>());
        f.get(f.size() - 1).setText(PASSWORD);
        button(root, "Sign in").performClick();
        assertTrue(screenTexts(a), settle(() -> a.accountJson != null && a.signInScreen == null, 20000));
        return a;
    }

    static ServiceController<ConnectionService> service;

    @After
    public void down() {
        if (ConnectionService.instance != null && service != null) service.destroy();
        service = null;
        QuickTile.instance = null;
        ShadowVpnService.reset();
    }

    static void awaitState(String state) {
        assertTrue(ConnectionService.state + " " + ConnectionService.lastStatus.error, settle(() -> state.equals(ConnectionService.state), 20000));
        // a second passes on the screen's clock: its periodic refresh runs
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        settle(() -> false, 300);
    }

    /** Job 5: the home screen's connect button, VPN consent (request 72), the service, engine, status, widget, tile, notification; and the disconnect. */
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
        service = deliver(null);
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
        String place = a.feedbackCity(ConnectionService.activeLocation);
        assertTrue(place, place.matches("Singapore|Jakarta|Tokyo"));
        assertTrue(screenTexts(a), screenTexts(a).contains("[Connected to " + place + "]"));
        assertEquals("[" + place + "][Connected]", texts(widgets.getViewFor(widget)));
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals(place, tile.getQsTile().getSubtitle());
        assertEquals("Connected", shadowOf(app().getSystemService(NotificationManager.class)).getNotification(ConnectionService.NOTIFICATION_ID)
                .extras.getString("android.title"));
        String device = new SecureVault(app()).readVaultJson().optString("deviceId");

        a.connectButton.performClick();
        deliver(service);
        awaitState("disconnected");
        assertNull(ShadowEngine.runningConfig());
        assertTrue(settle(() -> serverLogQuiet().contains("HTTP POST /v1/devices/" + device + "/disconnect 200"), 5000));
        assertTrue(screenTexts(a).contains("[Not connected]"));
        assertEquals("[Auto][Not connected]", texts(widgets.getViewFor(widget)));
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertEquals(0, shadowOf(app().getSystemService(NotificationManager.class)).size());
    }

    static String serverLogQuiet() {
        try { return serverLog(); } catch (Exception e) { return ""; }
    }

    /** Jobs 14 and 15: a widget tap opens the app while Android still has to ask for VPN consent, else connects; a tile tap disconnects. */
    @Test
    public void widgetAndTileToggle() throws Exception {
        MainActivity a = signedIn();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        int widget = addWidget(widgets);
        QuickTile tile = Robolectric.buildService(QuickTile.class).create().get();
        tile.onStartListening();
        assertTrue(settle(() -> texts(widgets.getViewFor(widget)).equals("[Auto][Not connected]")
                && "Not connected".equals(tile.getQsTile().getSubtitle()), 5000));
        shadowOf(app()).clearNextStartedActivities();
        widgets.getViewFor(widget).findViewById(R.id.widget_toggle).performClick();
        assertTrue(settle(() -> shadowOf(app()).peekNextStartedActivity() != null, 5000));
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app()).peekNextStartedService());

        ShadowVpnService.setPrepareResult(null);
        widgets.getViewFor(widget).findViewById(R.id.widget_toggle).performClick();
        assertTrue(settle(() -> shadowOf(app()).peekNextStartedService() != null, 5000));
        service = deliver(null);
        awaitState("connected");
        assertEquals("[" + a.feedbackCity(ConnectionService.activeLocation) + "][Connected]", texts(widgets.getViewFor(widget)));
        assertTrue(settle(() -> tile.getQsTile().getState() == Tile.STATE_ACTIVE, 5000));

        tile.onClick();
        assertTrue(settle(() -> shadowOf(app()).peekNextStartedService() != null, 5000));
        deliver(service);
        awaitState("disconnected");
        assertNull(ShadowEngine.runningConfig());
        assertTrue(settle(() -> tile.getQsTile().getState() == Tile.STATE_INACTIVE, 5000));
        assertEquals("[Auto][Not connected]", texts(widgets.getViewFor(widget)));
    }

    static int count(String text, String line) {
        return text.split(Pattern.quote(line), -1).length - 1;
    }

    /** Job 16: the lease alarm renews the lease; after a reboot the connection that was on resumes, but not twice in one boot. */
    @Test
    public void leaseAlarmAndResumeAfterBoot() throws Exception {
        MainActivity a = signedIn();
        ShadowVpnService.setPrepareResult(null);
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.BOOT_COUNT, 1);
        a.connectButton.performClick();
        service = deliver(null);
        awaitState("connected");
        String location = ConnectionService.activeLocation;
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        int renewed = count(serverLog(), "HTTP POST /v1/lease 200");
        alarm.operation.send();
        assertTrue(settle(() -> count(serverLogQuiet(), "HTTP POST /v1/lease 200") == renewed + 1, 10000));
        assertTrue(settle(() -> alarms.peekNextScheduledAlarm() != null, 5000));

        // The phone goes down with the connection on, and starts again.
        service.destroy();
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.BOOT_COUNT, 2);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(settle(() -> shadowOf(app()).peekNextStartedService() != null, 5000));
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
        a.connectButton.performClick();
        service = deliver(null);
        awaitState("disconnected");
        assertNotNull(ConnectionService.lastStatus.error);
        assertNull(ShadowEngine.runningConfig());
        service.destroy();
        return screenTexts(a);
    }

    /** Issue 6's connect outcomes that end the attempt at once: location unknown, device limit, expired plan; each shown on the home screen. */
    @Test
    public void connectOutcomes() throws Exception {
        MainActivity a = signedIn();
        ShadowVpnService.setPrepareResult(null);
        int connected = count(serverLog(), "HTTP POST /v1/connect 200");
        String unknown = refused(a, "zz-gone");
        assertTrue(unknown, unknown.contains("[This location is not available right now.]") && unknown.contains("[Try another location]"));
        String token = new SecureVault(app()).readVaultJson().optString("token");
        call("POST", "/links", new JSONObject().put("name", "one"), token);
        call("POST", "/links", new JSONObject().put("name", "two"), token);
        String limit = refused(a, null);
        assertTrue(limit, limit.contains("[Your plan's device limit is reached. Remove a device first.]"));
        call("POST", "/standin/expire", new JSONObject(), token);
        String expired = refused(a, null);
        assertTrue(expired, expired.contains("[Your plan has expired.]"));
        assertEquals(connected, count(serverLog(), "HTTP POST /v1/connect 200"));
    }

    /**
     * Job 19: a connect to a location the server has blocked is retried; a network change retries it at once and makes
     * the home screen re-read the network; it gives up with the reason and another location offered; then the callbacks
     * of the ended session change nothing.
     */
    @Test
    public void networkChangesRetryAndStaleCallbacks() throws Exception {
        MainActivity a = signedIn();
        ShadowVpnService.setPrepareResult(null);
        a.saveChosenLocation("us-lax");
        a.buildScreen();
        int before = count(serverLog(), "HTTP POST /v1/connect 503");
        a.connectButton.performClick();
        service = deliver(null);
        // the first attempt, then its retry after the pause
        assertTrue(settle(() -> count(serverLogQuiet(), "HTTP POST /v1/connect 503") == before + 2, 10000));
        assertEquals("connecting", ConnectionService.state);
        List<ConnectivityManager.NetworkCallback> callbacks = new ArrayList<>(
                shadowOf(app().getSystemService(ConnectivityManager.class)).getNetworkCallbacks());
        Network network = ShadowNetwork.newInstance(7);
        for (int tries = 3; tries <= 6; tries++) {
            int n = before + tries;
            for (ConnectivityManager.NetworkCallback callback : callbacks) callback.onAvailable(network);
            // at once: the next pause would be 3 s or more
            assertTrue(settle(() -> count(serverLogQuiet(), "HTTP POST /v1/connect 503") == n, 2500));
        }
        assertEquals(Long.valueOf(network.getNetworkHandle()), a.lastLocationId);
        awaitState("disconnected");
        String screen = screenTexts(a);
        assertTrue(screen, screen.contains("[This location is not available right now.]") && screen.contains("[Try another location]"));

        for (ConnectivityManager.NetworkCallback callback : callbacks) callback.onAvailable(network);
        settle(() -> false, 1500);
        assertEquals(before + 6, count(serverLog(), "HTTP POST /v1/connect 503"));
        assertEquals("disconnected", ConnectionService.state);
    }
}
