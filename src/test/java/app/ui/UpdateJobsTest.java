package app.ui;

import static app.ui.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.talvenia.app.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update check at start, the download with its SHA-256 check, the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    @BeforeClass
    public static void server() throws Exception {
        // Started once for the class; the mismatch test adds its own server beside it.
        startServer();
    }

    /** The update dialog at start, if one shows (the stand-in server offers 0.1.62; the app is 0.1.61). */
    static AlertDialog updateDialog(MainActivity a) {
        // The settle result is ignored, so after 15 seconds this returns whatever dialog is
        // showing, possibly null or a different one; callers assert on it.
        settle(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains("[Update]"), 15000);
        return (AlertDialog) dialog();
    }

    @Test
    public void updateAtStartDownloadsAndGoesToInstaller() {
        // Makes the package manager report that the app may request installs, so the flow goes on
        // to the installer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity a = launch().get();
        AlertDialog offer = updateDialog(a);
        assertNotNull(screenTexts(a), offer);
        // The message is the version, a blank line, then the release notes.
        assertEquals("0.1.62\n\nStand-in release 0.1.62.", String.valueOf(shadowOf(offer).getMessage()));
        // An optional offer keeps its negative button visible.
        assertTrue(offer.isShowing() && offer.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == android.view.View.VISIBLE);
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PackageInstaller installer = a.getPackageManager().getPackageInstaller();
        // The dialog's message changes while the download runs, so it is sampled on every poll
        // until the first installer session appears.
        List<String> progress = new ArrayList<>();
        progress.add(String.valueOf(shadowOf(offer).getMessage()));
        assertTrue(settle(() -> {
            if (offer.isShowing()) progress.add(String.valueOf(shadowOf(offer).getMessage()));
            return !installer.getAllSessions().isEmpty();
        }, 30000));
        // At least one sample must show download progress; the first message alone would be the
        // offer text.
        assertTrue(progress.toString(), progress.stream().anyMatch(m -> m.startsWith("Downloading update… ")));
        // The downloaded package stays in the cache's updates folder under its release name.
        assertTrue(new File(a.getCacheDir(), "updates/Example-App-0.1.62.apk").isFile());
        // The installer reports a failure (once the app has committed the session): InstallResult opens the release's address instead.
        int session = installer.getAllSessions().get(0).getSessionId();
        // The session can be failed only after the app commits it. Each poll tries again until the
        // app reacts to the failure by starting an activity.
        assertTrue(settle(() -> {
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) return true;
            try {
                shadowOf(installer).setSessionFails(session);
            } catch (RuntimeException notCommittedYet) {
                // no status receiver before the commit
            }
            return false;
        }, 10000));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The opened address is the release's download path on the server.
        assertTrue(opened.getDataString(), opened.getDataString().endsWith("/downloads/Talvenia-0.1.62.apk"));
    }

    /** From the account page: the check offers the release, and "Later" (Cancel) puts it off for this version. */
    @Test
    public void checkFromSettingsThenLater() throws Exception {
        MainActivity a = signUp("upd" + System.nanoTime() + "@example.com");
        // The offer at start may arrive before or after sign-up ends; cancelling it keeps it from
        // being taken for the settings offer.
        if (dialog() != null) {
            dialog().cancel(); // the offer at start, when it has come already
        }
        clickAvatar(a);
        click(a, "Update");
        AlertDialog offer = updateDialog(a);
        assertNotNull(screenTexts(a), offer);
        assertEquals("0.1.62\n\nStand-in release 0.1.62.", String.valueOf(shadowOf(offer).getMessage()));
        // The negative button is "Later".
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Later records the offered version and a time in the future; the requirement check
        // compares the two later.
        assertEquals("0.1.62", a.prefs().getString("update_later_version", null));
        assertTrue(a.prefs().getLong("update_later_until", 0L) > System.currentTimeMillis());
        assertNull(dialog());
    }

    /** A required release (minimum above the app) whose file does not match its SHA-256: no Later, and the file is refused. */
    @Test
    public void requiredUpdateWithHashMismatchIsRefused() throws Exception {
        String api = System.getProperty("talvenia.api");
        // The second server listens 10000 above the shared server's port, so both can run at once.
        int port = Integer.parseInt(api.substring(api.lastIndexOf(':') + 1)) + 10000;
        File dir = new File(serverDir().getParentFile(), "standin-mismatch");
        dir.mkdirs();
        // The second server gets a copy of the shared server's keystore, so it presents the same
        // certificate.
        Files.copy(new File(serverDir(), "server.p12").toPath(), new File(dir, "server.p12").toPath(), StandardCopyOption.REPLACE_EXISTING);
        ProcessBuilder start = new ProcessBuilder("bash", "stubs/server/start.sh", String.valueOf(port)).inheritIO();
        start.environment().put("STANDIN_DIR", dir.getAbsolutePath());
        // JAVA_TOOL_OPTIONS passes the properties to the server's JVM. The minimum 0.1.62 is above
        // the app's 0.1.61, and the hash is 64 hex characters that the served file will not match.
        start.environment().put("JAVA_TOOL_OPTIONS", "-Dstandin.minimum=0.1.62 -Dstandin.sha256=" + "ab".repeat(32));
        // A non-zero exit from the script means the server did not start.
        assertEquals(0, start.start().waitFor());
        System.setProperty("talvenia.api", api.substring(0, api.lastIndexOf(':') + 1) + port);
        try {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
            MainActivity a = launch().get();
            AlertDialog offer = updateDialog(a);
            assertNotNull(screenTexts(a), offer);
            // A required offer has neither a Later button nor a cancel, so it cannot be dismissed.
            assertFalse(offer.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == android.view.View.VISIBLE);
            assertFalse(shadowOf(offer).isCancelable());
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(settle(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains("[Could not check for updates.]"), 30000));
            assertTrue(a.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
            // The updates folder may not exist at all; a null listing counts as empty.
            String[] left = new File(a.getCacheDir(), "updates").list();
            assertEquals(0, left == null ? 0 : left.length);
            // The server log shows the file was fully served, so the refusal came from the hash
            // check, not from a failed download.
            assertTrue(Files.readString(new File(dir, "server.log").toPath()).contains("GET /downloads/Talvenia-0.1.62.apk 200"));
        } finally {
            // Restored first, so later tests use the shared server even if stopping this one
            // fails.
            System.setProperty("talvenia.api", api);
            ProcessBuilder stop = new ProcessBuilder("bash", "stubs/server/start.sh", "stop").inheritIO();
            stop.environment().put("STANDIN_DIR", dir.getAbsolutePath());
            stop.start().waitFor();
        }
    }

    /** The rules the check rests on: version compare, and none / optional / required with a postponed release. */
    @Test
    public void versionCompareAndRequirement() {
        UpdateChecker c = UpdateChecker.INSTANCE;
        // Parts compare as numbers, so 10 beats 9 where a string compare would not, and a missing
        // part counts as equal to 0.
        assertTrue(c.compareVersions("1.10", "1.9") > 0);
        assertEquals(0, c.compareVersions("1.2", "1.2.0"));
        assertTrue(c.compareVersions("0.1.61", "0.1.62") < 0);
        String hash = "ab".repeat(32);
        UpdateInfo same = new UpdateInfo("0.1.61", null, "/d", hash, 1L, null);
        UpdateInfo newer = new UpdateInfo("0.1.62", null, "/d", hash, 1L, null);
        UpdateInfo required = new UpdateInfo("0.1.62", "0.1.62", "/d", hash, 1L, null);
        // Same version as the app means no update. A newer one is optional while nothing is
        // postponed.
        assertEquals(RequirementLevel.NONE, c.updateRequirement(same, null, 0L, 1000L));
        assertEquals(RequirementLevel.OPTIONAL, c.updateRequirement(newer, null, 0L, 1000L));
        // "Later" hides an optional release until its time is up, never a required one.
        assertEquals(RequirementLevel.NONE, c.updateRequirement(newer, "0.1.62", 2000L, 1000L));
        assertEquals(RequirementLevel.OPTIONAL, c.updateRequirement(newer, "0.1.62", 2000L, 3000L));
        assertEquals(RequirementLevel.REQUIRED, c.updateRequirement(required, "0.1.62", 2000L, 1000L));
    }
}
