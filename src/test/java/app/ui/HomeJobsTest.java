package app.ui;

import static app.ui.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talvenia.app.ConnectionService;
import com.talvenia.app.MainActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The location picker, the live charts and the notices, from a signed-in app, against the stand-in server; and the rules they rest
 * on: the probe ranking with the connect outcomes of this network, and the latency round checks.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    @BeforeClass
    public static void server() throws Exception {
        startServer();
    }

    /** This device's network as the system reports it: an internet Wi-Fi path (not a VPN) in boot 1. */
    static void onWifi() {
        Context c = RuntimeEnvironment.getApplication();
        Settings.Global.putInt(c.getContentResolver(), "boot_count", 1);
        ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        try {
            android.net.LinkProperties link = new android.net.LinkProperties();
            link.addLinkAddress(new android.net.LinkAddress(java.net.InetAddress.getByName("192.168.1.20"), 24));
            link.addRoute(new android.net.RouteInfo((android.net.IpPrefix) null, java.net.InetAddress.getByName("192.168.1.1")));
            shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
        } catch (java.net.UnknownHostException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks the clickable row that holds this text. */
    static void clickRow(View root, String text) {
        View v = find(root, text);
        assertNotNull("no '" + text + "' in " + texts(root), v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** The picker lists every place with its availability and measured latency; a place is chosen, then auto again. */
    @Test
    public void chooseLocation() throws Exception {
        onWifi();
        MainActivity a = signUp("loc" + System.nanoTime() + "@example.com");
        clickRow(root(a), "Auto");
        AlertDialog picker = (AlertDialog) dialog();
        ListView list = (ListView) shadowOf(picker).getView();
        ServerListAdapter adapter = (ServerListAdapter) list.getAdapter();
        // Re-probe: one TCP measurement a place; the rows show it and the round is reported to the server.
        picker.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(settle(() -> !a.probing && a.getLatencyFor("sg-sin") != null, 10000));
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.append(texts(row)).append(row.getAlpha() < 1 ? "(dim)" : "").append('\n');
        }
        assertEquals("[Auto][Singapore][1 ms]\n[Singapore][1 ms]\n[Jakarta][1 ms]\n[Tokyo][1 ms]\n[Los Angeles][1 ms](dim)\n",
                rows.toString().replaceAll("\\d+ ms", "1 ms"));
        assertTrue(settle(() -> serverLog().contains("POST /v1/latency 200"), 15000));
        // A chosen place is kept and shown on the home screen; choosing the top row goes back to auto.
        list.performItemClick(adapter.getView(3, null, list), 3, 3);
        assertEquals("jp-tyo", a.loadChosenLocation());
        assertNotNull(find(root(a), "Tokyo"));
        clickRow(root(a), "Tokyo");
        AlertDialog again = (AlertDialog) dialog();
        ListView list2 = (ListView) shadowOf(again).getView();
        list2.performItemClick(list2.getAdapter().getView(0, null, list2), 0, 0);
        assertNull(a.loadChosenLocation());
        assertNotNull(find(root(a), "Auto"));
    }

    /** The location picker's error path: the server's unavailable place is dimmed, never picked by auto, and a connect to it is refused. */
    @Test
    public void unavailableLocation() throws Exception {
        MainActivity a = signUp("blocked" + System.nanoTime() + "@example.com");
        clickRow(root(a), "Auto");
        ListView list = (ListView) shadowOf((AlertDialog) dialog()).getView();
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
        assertEquals("us-lax", a.loadChosenLocation());
        ServiceController<ConnectionService> service = connect(a);
        assertEquals("us-lax", service.getIntent().getStringExtra("location"));
        // The server refuses the place; the home screen offers another one, which connects.
        assertTrue(screenTexts(a), tick(() -> find(root(a), "Try another location") != null, 20));
        assertTrue(screenTexts(a), find(root(a), "Connecting to Los Angeles…") != null);
        assertTrue(serverLog().contains("POST /v1/connect 503"));
        clickRow(root(a), "Try another location");
        assertTrue(screenTexts(a), tick(() -> "connected".equals(ConnectionService.state), 20));
        assertNull(a.loadChosenLocation());
        assertNotEquals("us-lax", ConnectionService.activeLocation);
        assertTrue(screenTexts(a), tick(() -> find(root(a), "Connected to " + a.placeName(ConnectionService.activeLocation)) != null, 5));
        assertNull(find(root(a), "Try another location"));
        disconnect(a, service);
    }

    /** The device's per-app traffic counters, which Robolectric leaves unsupported: the test moves them. */
    @Implements(TrafficStats.class)
    public static class ShadowUidTraffic {
        static long received, sent;

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return received;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return sent;
        }
    }

    /** While connected the home screen draws the speed of the last minute; the account page the blocked counts per day. */
    @Test
    @Config(shadows = ShadowUidTraffic.class)
    public void liveTrafficCharts() throws Exception {
        MainActivity a = signUp("chart" + System.nanoTime() + "@example.com");
        assertNull(a.statsLayout);
        ServiceController<ConnectionService> service = connect(a);
        assertTrue(tick(() -> a.statsLayout != null, 20));
        for (int i = 0; i < 4; i++) {
            ShadowUidTraffic.received += 250000;
            ShadowUidTraffic.sent += 50000;
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        List<SpeedSample> samples = a.statsLayout.samples;
        assertFalse(samples.isEmpty());
        SpeedSample last = samples.get(samples.size() - 1);
        assertEquals(250000, last.down);
        assertEquals(50000, last.up);
        // The account page: ad blocking on, one bar a day for the last week.
        clickAvatar(a);
        TrafficChartView week = first(root(a), TrafficChartView.class);
        assertEquals(7, week.entries.size());
        first(root(a), InitialAvatar.class).performClick();
        disconnect(a, service);
        assertTrue(tick(() -> a.statsLayout == null, 3));
    }

    /** The server's answer shown as a notice of its level; the welcome notice after sign-up, dismissed. */
    @Test
    public void noticesAndDismiss() throws Exception {
        String email = "notice" + System.nanoTime() + "@example.com";
        MainActivity a = start();
        sendCode(a, email);
        String code = lastCode(email, "signin");
        // A wrong code: the server's refusal shows as an error notice on the code step.
        type(a, "000000", code.equals("111111") ? "222222" : "111111");
        type(a, "", PASSWORD);
        click(a, "Create account");
        assertTrue(settle(() -> a.signInScreen.getMessageContainer() != null && a.signInScreen.getMessageContainer().getChildCount() > 0, 10000));
        TextView refused = (TextView) find(a.signInScreen.getMessageContainer(), "That code is not correct.");
        assertEquals(-34182, refused.getCurrentTextColor());  // the ERROR level's colour
        type(a, "000000", code);
        click(a, "Create account");
        assertTrue(settle(() -> a.signInScreen == null && a.anchorView != null, 20000));
        assertNotNull(find(a.anchorView, "Welcome! Your free trial has started."));
        View dismiss = first(a.anchorView, android.widget.ImageButton.class);
        assertEquals("Dismiss", dismiss.getContentDescription());
        dismiss.performClick();
        assertNull(find(root(a), "Welcome! Your free trial has started."));
    }

    /** The probe ranking: availability, latency, load tiers, recent connect outcomes on this network, and staying put. */
    @Test
    public void probeRanking() {
        onWifi();
        Context c = RuntimeEnvironment.getApplication();
        EndpointHelper.Companion h = EndpointHelper.Companion;
        List<kotlin.Pair<String, Boolean>> places = List.of(new kotlin.Pair<>("xx-one", true), new kotlin.Pair<>("xx-two", true), new kotlin.Pair<>("xx-off", false));
        Map<String, Integer> ms = new HashMap<>(Map.of("xx-one", 120, "xx-two", 80, "xx-off", 5));
        Map<String, Integer> noLoad = Map.of();
        // The unavailable place never wins, however fast; the fastest available one does; no reading counts as 2000 ms.
        assertEquals("xx-two", h.pickLocation(places, ms, null, Set.of(), noLoad, null));
        assertEquals("xx-one", h.pickLocation(places, Map.of("xx-one", 1500), null, Set.of(), noLoad, null));
        assertEquals("xx-one", h.pickLocation(places, ms, null, Set.of("xx-two"), noLoad, null));
        // A full place drops to the last tier; 90 % load costs 100 points.
        assertEquals("xx-one", h.pickLocation(places, ms, null, Set.of(), Map.of("xx-two", 100), null));
        assertEquals("xx-one", h.pickLocation(places, ms, null, Set.of(), Map.of("xx-two", 90), null));
        // The current place stays unless the best is 10 points and 15 % better.
        assertEquals("xx-one", h.pickLocation(places, Map.of("xx-one", 90, "xx-two", 80), "xx-one", Set.of(), noLoad, null));
        assertEquals("xx-two", h.pickLocation(places, ms, "xx-one", Set.of(), noLoad, null));
        // Connect outcomes recorded on this network: one failure costs 300 points, two since the last success drop a place a tier.
        String network = NetworkIdentity.INSTANCE.currentKey(c);
        long now = System.currentTimeMillis() / 1000;
        Map<String, Integer> slow = Map.of("xx-one", 500, "xx-two", 80);
        EndpointHelper.storageInstance.recordAttempt(c, new ConnectAttempt(network, "xx-two", now - 30), Outcome.FAIL);
        assertEquals("xx-two", h.pickLocation(places, slow, null, Set.of(), noLoad, h.currentNetworkHistory((android.content.ContextWrapper) c)));
        EndpointHelper.storageInstance.recordAttempt(c, new ConnectAttempt(network, "xx-two", now - 20), Outcome.FAIL);
        assertEquals("xx-one", h.pickLocation(places, slow, null, Set.of(), noLoad, h.currentNetworkHistory((android.content.ContextWrapper) c)));
        // An outcome from another network is not recorded; a later success lifts the place again.
        EndpointHelper.storageInstance.recordAttempt(c, new ConnectAttempt("other", "xx-two", now - 10), Outcome.OK);
        assertEquals("xx-one", h.pickLocation(places, slow, null, Set.of(), noLoad, h.currentNetworkHistory((android.content.ContextWrapper) c)));
        EndpointHelper.storageInstance.recordAttempt(c, new ConnectAttempt(network, "xx-two", now - 10), Outcome.OK);
        assertEquals("xx-two", h.pickLocation(places, slow, null, Set.of(), noLoad, h.currentNetworkHistory((android.content.ContextWrapper) c)));
    }

    /** The latency round checks: a result of an older round or of another network path is dropped, not shown, stored or reported. */
    @Test
    public void latencyRoundChecks() throws Exception {
        onWifi();
        MainActivity a = signUp("round" + System.nanoTime() + "@example.com");
        Round round = a.connectionHolder.snapshot();
        String net = String.valueOf(round.path.network), boot = String.valueOf(round.path.boot);
        Map<String, String> names = Map.of("sg-sin", "Singapore");
        // This round, this path: applied and stored for the path.
        new LocationProbeTask(a, a.signInGeneration, round, new HashMap(), "sg-sin", 42, new AtomicInteger(1), false, names, net, boot).run();
        assertEquals(Integer.valueOf(42), a.getLatencyFor("sg-sin"));
        assertTrue(EndpointHelper.prefsInstance.getPrefs(a).getString("physical_location_latencies_v1", "").contains("\"sg-sin\":42"));
        // A result of an earlier sign-in generation is dropped.
        new LocationProbeTask(a, a.signInGeneration - 1, round, new HashMap(), "sg-sin", 77, new AtomicInteger(1), false, names, net, boot).run();
        assertEquals(Integer.valueOf(42), a.getLatencyFor("sg-sin"));
        // The network goes away: the round no longer passes its check, its late results are dropped.
        assertEquals(Boolean.TRUE, new PendingCheck(a, round, net, boot, 0).get());
        settle(() -> false, 1000);
        long reports = count("POST /v1/latency");
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        MainActivity.refreshLocationCache(a, null, cm.getActiveNetwork().getNetworkHandle(), 3);
        assertEquals(Boolean.FALSE, new PendingCheck(a, round, net, boot, 0).get());
        assertNull(a.getLatencyFor("sg-sin"));
        new LocationProbeTask(a, a.signInGeneration, round, new HashMap(), "sg-sin", 77, new AtomicInteger(1), false, names, net, boot).run();
        assertNotEquals(Integer.valueOf(77), a.getLatencyFor("sg-sin"));
        settle(() -> false, 1000);
        assertEquals(reports, count("POST /v1/latency"));
    }
}
