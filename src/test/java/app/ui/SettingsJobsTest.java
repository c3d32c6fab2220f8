package app.ui;

import static app.ui.AppHarness.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;

import com.talvenia.app.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Appearance and language, through MainActivity's own controls. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    @BeforeClass
    public static void server() throws Exception {
        // One server start serves every test in the class.
        startServer();
    }

    /** The sign-in screen's language button switches every screen text between English and Indonesian. */
    @Test
    public void languageButtonSwitchesScreenTexts() {
        // The controller's get() is read again after the click, because the language switch puts a
        // new activity behind the same controller.
        ActivityController<MainActivity> controller = launch();
        MainActivity english = controller.get();
        assertTrue(screenTexts(english), screenTexts(english).contains("[Welcome]"));
        find(english.getWindow().getDecorView(), "English").performClick();
        // Passes only once the controller holds a different instance whose sign-in screen is
        // built; the old instance's views are stale.
        assertTrue(settle(() -> controller.get() != english && controller.get().signInScreen != null, 10000));
        String indonesian = screenTexts(controller.get());
        // The language button now shows the current language, "Indonesia", in place of "English".
        assertTrue(indonesian, indonesian.contains("[Selamat datang]") && indonesian.contains("[Indonesia]"));
        assertFalse(indonesian, indonesian.contains("[Welcome]"));
        find(controller.get().getWindow().getDecorView(), "Indonesia").performClick();
        // Tapping the button again must bring the English welcome back.
        assertTrue(settle(() -> controller.get().signInScreen != null && screenTexts(controller.get()).contains("[Welcome]"), 10000));
    }

    /**
     * The account page's appearance dialog stores the mode and rebuilds the screen in its theme; and its
     * language dialog turns the signed-in screens Indonesian.
     */
    @Test
    public void appearanceAndLanguageFromAccountPage() throws Exception {
        // The nanoTime suffix gives each run a fresh email, so reruns against the same server
        // never hit an existing account.
        MainActivity a = signUp("look" + System.nanoTime() + "@example.com");
        assertSame(VpnUtils.lightTheme, VpnUtils.currentTheme);
        a = pick(a, "Appearance", "Dark");
        assertSame(VpnUtils.darkTheme, VpnUtils.currentTheme);
        assertEquals(ThemeMode.DARK, a.themeMode);
        // The root frame's background color shows the rebuilt screen really uses the dark theme,
        // not just the stored value.
        assertEquals(VpnUtils.darkTheme.backgroundColor, ((android.graphics.drawable.ColorDrawable) a.rootFrame.getBackground()).getColor());
        // System follows the system's night mode, which is off here.
        a = pick(a, "Appearance", "System default");
        assertSame(VpnUtils.lightTheme, VpnUtils.currentTheme);
        // The mode is stored under "appearance" as the enum constant's name.
        assertEquals("SYSTEM", a.prefs().getString("appearance", null));
        a = pick(a, "Language", "Indonesian");
        // The rebuilt activity shows the signed-in home, so the account page must be opened again
        // before its labels are read.
        clickAvatar(a);
        String account = screenTexts(a);
        assertTrue(account, account.contains("[Tampilan]") && account.contains("[Bahasa]") && !account.contains("[Appearance]"));
    }

    /** Opens the account page's dialog under link and picks label; returns the rebuilt activity. */
    private static MainActivity pick(MainActivity a, String link, String label) {
        clickAvatar(a);
        click(a, link);
        AlertDialog choice = (AlertDialog) dialog();
        android.widget.ListView list = choice.getListView();
        // If several entries match the label, the loop keeps the last one.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.contentEquals((CharSequence) list.getAdapter().getItem(i))) position = i;
        }
        // performItemClick runs the list's item listener as a tap would, which closes the dialog
        // and applies the choice.
        list.performItemClick(null, position, position);
        // A one-slot array lets the polling lambda hand back the instance it found, since a lambda
        // cannot assign a local variable.
        MainActivity[] next = new MainActivity[1];
        // Polls for up to 20 seconds for a resumed activity that is not the old one, has account
        // data and shows no sign-in screen, meaning the rebuild has finished and the user is still
        // signed in.
        assertTrue(settle(() -> {
            MainActivity current = resumed();
            next[0] = current;
            return current != null && current != a && current.accountJson != null && current.signInScreen == null;
        }, 20000));
        return next[0];
    }

    /** The resumed MainActivity (a recreated one is a new instance). */
    static MainActivity resumed() {
        try {
            // The registry is reached by reflection, so this class names no androidx.test types at
            // compile time.
            Object monitor = Class.forName("androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry").getMethod("getInstance").invoke(null);
            Class<?> stage = Class.forName("androidx.test.runner.lifecycle.Stage");
            for (Object activity : (java.util.Collection<?>) monitor.getClass().getMethod("getActivitiesInStage", stage)
                    .invoke(monitor, stage.getField("RESUMED").get(null))) {
                // Returns the first resumed MainActivity, or null below when none is resumed.
                if (activity instanceof MainActivity) return (MainActivity) activity;
            }
            return null;
        } catch (ReflectiveOperationException e) {
            // A failed lookup fails the test rather than passing as "no activity".
            throw new AssertionError(e);
        }
    }
}
