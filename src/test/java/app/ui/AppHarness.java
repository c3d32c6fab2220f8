package app.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talvenia.app.ConnectionService;
import com.talvenia.app.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Shared by the tests and the launcher: the stand-in server, the app's start, reading the screen, and the steps
 * several tests take as a user (sign-up, clicks, typing, the clock, a connect) or as another client of the server.
 */
public final class AppHarness {
    public static final String PASSWORD = "correct horse 42";

    private AppHarness() {
    }

    /** The folder of the stand-in server's key, trust store and log (next to the trust store the run trusts). */
    public static File serverDir() {
        return new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile();
    }

    /** Starts the stand-in server on the port of the talvenia.api setting (kept when already running). */
    public static synchronized void startServer() throws Exception {
        String api = System.getProperty("talvenia.api");
        String port = api.substring(api.lastIndexOf(':') + 1);
        ProcessBuilder pb = new ProcessBuilder("bash", "stubs/server/start.sh", port).inheritIO();
        pb.environment().put("STANDIN_DIR", serverDir().getAbsolutePath());
        if (pb.start().waitFor() != 0) {
            throw new IllegalStateException("stand-in server did not start");
        }
    }

    private static ActivityController<MainActivity> launched;

    /**
     * Installs the host's parts that Robolectric lacks, and starts MainActivity as the launcher does. The one an
     * earlier test started is closed first (as on a phone): else it stays resumed and takes the app-wide broadcasts.
     */
    public static ActivityController<MainActivity> launch() {
        if (launched != null) {
            try {
                launched.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already closed
            }
        }
        standin.AndroidKeyStoreProvider.install();
        standin.AndroidUrlHandlers.install();
        // Each test is a fresh install: the vault store that an earlier test's app left in the process is dropped.
        SecureStore store = SecureStore.instance;
        if (store != null && store.context.getApplicationContext() != org.robolectric.RuntimeEnvironment.getApplication()) {
            SecureStore.instance = null;
        }
        // So is the last connect failure that an earlier test's service left (a new process starts without one).
        if (launched == null || launched.get().getApplication() != org.robolectric.RuntimeEnvironment.getApplication()) {
            com.talvenia.app.ConnectionService.lastStatus = new Message(0, null, java.util.Collections.emptyList());
            com.talvenia.app.ConnectionService.statusDetail = "";
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        launched = controller;
        MainActivity activity = controller.get();
        settle(() -> activity.signInScreen != null || activity.signedIn, 10000);
        return controller;
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean settle(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Every text shown under the view, in screen order, each in brackets. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                sb.append('[').append(text).append(']');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    /** The first visible view under root whose text is the given text, or null. */
    public static View find(View root, String text) {
        return find(root, text, false);
    }

    private static View find(View root, String text, boolean clickable) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && (!clickable || root.isClickable()) && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, clickable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of this class under root, or null. */
    public static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static View root(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    public static String screenTexts(MainActivity activity) {
        return texts(root(activity));
    }

    /** The dialog on top, or null when none shows. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The dialog on top, else the screen. */
    public static View top(MainActivity a) {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : root(a);
    }

    // ---- driving the app as a user does ----

    /** Starts the app with the stand-in's newer release put off earlier ("Later"): no update offer covers its screens. */
    public static MainActivity start() {
        EndpointHelper.settings.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("update_later_version", "0.1.62")
                .putLong("update_later_until", System.currentTimeMillis() + 86400000L).commit();
        return launch().get();
    }

    /** The clickable view showing this text, in the dialog on top (else on the screen). */
    public static TextView button(MainActivity a, String text) {
        View v = find(top(a), text, true);
        assertNotNull("no '" + text + "' in " + texts(top(a)), v);
        return (TextView) v;
    }

    public static void click(MainActivity a, String text) {
        button(a, text).performClick();
        settle(() -> false, 100);
    }

    /** The visible text fields of the dialog on top (else of the screen), in screen order. */
    public static List<EditText> fields(MainActivity a) {
        List<EditText> out = new ArrayList<>();
        edits(top(a), out);
        return out;
    }

    private static void edits(View root, List<EditText> out) {
        if (root.getVisibility() != View.VISIBLE) return;
        if (root instanceof EditText) out.add((EditText) root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) edits(((ViewGroup) root).getChildAt(i), out);
    }

    /** The field with this hint, or null; hint "" is the last field (the code step's password field has none). */
    public static EditText field(MainActivity a, String hint) {
        List<EditText> fields = fields(a);
        if (hint.isEmpty()) return fields.isEmpty() ? null : fields.get(fields.size() - 1);
        for (EditText field : fields) if (hint.contentEquals(String.valueOf(field.getHint()))) return field;
        return null;
    }

    public static void type(MainActivity a, String hint, String text) {
        EditText field = field(a, hint);
        assertNotNull("no field '" + hint + "' in " + texts(top(a)), field);
        field.setText(text);
    }

    /** Waits until the dialog on top (else the screen) shows this text. */
    public static void await(MainActivity a, String text) {
        assertTrue(text + " not in " + texts(top(a)), settle(() -> texts(top(a)).contains(text), 20000));
    }

    /** The sign-in screen's create-account flow up to the step that takes the emailed code. */
    public static void sendCode(MainActivity a, String email) {
        click(a, "Create account");
        type(a, "Email address", email);
        click(a, "Send code");
        assertTrue(screenTexts(a), settle(() -> lastCode(email, "signin") != null && field(a, "000000") != null, 20000));
    }

    /** Creates an account through the sign-in screen of the started app (emailed code, password): it is signed in after. */
    public static MainActivity signUp(MainActivity a, String email) {
        sendCode(a, email);
        type(a, "000000", lastCode(email, "signin"));
        type(a, "", PASSWORD);
        click(a, "Create account");
        assertTrue(screenTexts(a), settle(() -> a.signInScreen == null && a.accountJson != null && a.signedIn, 20000));
        return a;
    }

    /** A new account, created through the sign-in screen: the signed-in activity. */
    public static MainActivity signUp(String email) {
        return signUp(start(), email);
    }

    /** Opens the account page from the avatar in the header. */
    public static void clickAvatar(MainActivity a) {
        first(root(a), InitialAvatar.class).performClick();
        assertTrue(settle(() -> a.screenMode == 1, 2000));
    }

    /** Lets the app's clock run on a second at a time (the periodic refresh, delayed tasks) until the condition holds. */
    public static boolean tick(BooleanSupplier condition, int seconds) {
        for (int i = 0; i < seconds; i++) {
            if (settle(condition, 250)) return true;
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        return settle(condition, 250);
    }

    /** Waits for the connection service's state, then a second passes on the screen's clock: its periodic refresh runs. */
    public static void awaitState(String state) {
        assertTrue(ConnectionService.state + " " + ConnectionService.lastStatus.error, settle(() -> state.equals(ConnectionService.state), 20000));
        tick(() -> false, 1);
    }

    /** Starts the service the app asked the system to start (connect or disconnect), as the system does. */
    public static ServiceController<ConnectionService> deliver(ServiceController<ConnectionService> service) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("no service start", intent);
        if (service == null) {
            return Robolectric.buildService(ConnectionService.class, intent).create().startCommand(0, 1);
        }
        return service.withIntent(intent).startCommand(0, 2);
    }

    /** Connects from the home button with VPN consent already given: the started service. */
    public static ServiceController<ConnectionService> connect(MainActivity a) {
        ShadowVpnService.setPrepareResult(null);
        a.connectButton.performClick();
        return deliver(null);
    }

    public static void disconnect(MainActivity a, ServiceController<ConnectionService> service) {
        a.connectButton.performClick();
        deliver(service);
        awaitState("disconnected");
    }

    // ---- the stand-in server, also as another client of the same account ----

    public static String serverLog() {
        try {
            return new String(Files.readAllBytes(new File(serverDir(), "server.log").toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** How many lines of the server's log hold this text. */
    public static long count(String text) {
        return serverLog().lines().filter(line -> line.contains(text)).count();
    }

    /** One call to the server's API: its JSON answer, with the HTTP status under "status". */
    public static JSONObject call(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("talvenia.api") + "/v1" + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        String text = new String((status < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
        return new JSONObject(text).put("status", status);
    }

    /** Signs in through the API: the session's token, or null when refused. */
    public static String login(String email, String password) throws Exception {
        return call("POST", "/auth/login", null, new JSONObject().put("email", email).put("password", password)).optString("token", null);
    }

    /** The last code the stand-in server "emailed" to this address for this purpose (signin, reset, password). */
    public static String lastCode(String email, String purpose) {
        String code = null;
        for (String line : serverLog().split("\n")) {
            String[] parts = line.split(" ");
            if (parts.length == 4 && parts[0].equals("CODE") && parts[1].equals(email) && parts[2].equals(purpose)) {
                code = parts[3];
            }
        }
        return code;
    }
}
