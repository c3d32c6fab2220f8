package app.ui;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvenia.app.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Shared by the tests and the launcher: the stand-in server, the app's start, and reading the screen. */
public final class AppHarness {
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
        // Each test is a fresh install: the vault store that an earlier test's app left in the process is dropped.
        SecureStore store = SecureStore.instance;
        if (store != null && ((android.content.Context) store.first).getApplicationContext() != org.robolectric.RuntimeEnvironment.getApplication()) {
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
        settle(() -> activity.signInScreen != null || activity.autoConnectEnabled, 10000);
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
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static String screenTexts(MainActivity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The dialog on top, or null when none shows. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The last code the stand-in server "emailed" to this address for this purpose (signin, reset, password). */
    public static String lastCode(String email, String purpose) throws Exception {
        String code = null;
        List<String> lines = Files.readAllLines(new File(serverDir(), "server.log").toPath());
        for (String line : lines) {
            String[] parts = line.split(" ");
            if (parts.length == 4 && parts[0].equals("CODE") && parts[1].equals(email) && parts[2].equals(purpose)) {
                code = parts[3];
            }
        }
        return code;
    }
}
