package app.ui;

import static app.ui.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.talvenia.app.MainActivity;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The account page, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    @BeforeClass
    public static void server() throws Exception {
        startServer();
    }

    /** Signs up and opens the account page from the avatar in the header. */
    static MainActivity accountPage(String email) throws Exception {
        MainActivity a = signUp(email);
        clickAvatar(a);
        return a;
    }

    /** Types these texts into the first fields of the dialog on top, in order. */
    static void fill(MainActivity a, String... texts) {
        for (int i = 0; i < texts.length; i++) fields(a).get(i).setText(texts[i]);
    }

    /** Plan, usage left and expiry, the account's devices and links; a link and a device removed; the rename. */
    @Test
    public void accountPageShowsUsageAndDevicesAndRemovesThem() throws Exception {
        String email = "acct" + System.nanoTime() + "@example.com";
        signUp(email);
        String token = login(email, PASSWORD);
        call("POST", "/links", token, new JSONObject().put("name", "Living room TV"));
        call("POST", "/connect", token, new JSONObject().put("deviceName", "Old tablet"));
        // The app opened again shows the account as the server has it now.
        MainActivity a = launch().get();
        assertTrue(settle(() -> a.accountJson != null && a.accountJson.optJSONArray("devices").length() == 2, 15000));
        clickAvatar(a);
        String page = screenTexts(a);
        String ends = java.time.format.DateTimeFormatter.ofLocalizedDate(java.time.format.FormatStyle.MEDIUM)
                .format(java.time.LocalDate.now(java.time.ZoneOffset.UTC).plusDays(7));
        assertTrue(page, page.contains("[" + email + "]"));
        assertTrue(page, page.contains("[0 B of 11 GB used]"));
        assertTrue(page, page.contains("[11 GB left · ends " + ends + "]"));
        assertTrue(page, page.contains("[Change plan]"));
        assertTrue(page, page.contains("[Living room TV][Remove]") && page.contains("[Old tablet][Remove]"));

        // Remove the link, then the device: confirm, the server deletes it, the page drops the row and says so.
        for (String[] row : new String[][] {{"Living room TV", "This link will stop working.", "Link removed"},
                {"Old tablet", "This device will be signed out and lose access.", "Device removed"}}) {
            String id = a.accountJson.getJSONArray("devices").getJSONObject(0).getString("id");
            ((ViewGroup) a.deviceRows.get(id)).getChildAt(1).performClick();
            await(a, "[Remove " + row[0] + "?][" + row[1] + "]");
            click(a, "Remove");
            await(a, row[2]);
            assertTrue(serverLog().contains("HTTP DELETE /v1/devices/" + id + " 200"));
            assertFalse(screenTexts(a).contains(row[0]));
        }

        // Rename: a blank name can't be saved; the new one reaches the server (PATCH /me) and heads the page.
        click(a, "Name");
        await(a, "[Name]");
        fill(a, " ");
        assertFalse(button(a, "Save").isEnabled());
        fill(a, "Alice Smith");
        click(a, "Save");
        assertTrue(settle(() -> dialog() == null && screenTexts(a).contains("[Alice Smith]"), 15000));
        assertTrue(serverLog().contains("HTTP PATCH /v1/me 200"));
        assertEquals("Alice Smith", call("GET", "/me", login(email, PASSWORD), null).getJSONObject("user").getString("name"));
    }

    /**
     * The password change and its rules: length and match checked in the dialog, a wrong current password or code refused by the
     * server (the password unchanged); a new password with the current one, then with an emailed code, each saved.
     */
    @Test
    public void changePasswordAndItsRules() throws Exception {
        String email = "pass" + System.nanoTime() + "@example.com";
        MainActivity a = accountPage(email);
        click(a, "Change password");
        await(a, "[Current password]");
        assertFalse(button(a, "Save").isEnabled());
        fill(a, PASSWORD, "too short", "too short");
        click(a, "Save");
        await(a, "[The password must be 12 to 128 characters long.]");
        fill(a, PASSWORD, "long enough 12345", "long enough 54321");
        click(a, "Save");
        await(a, "[The passwords do not match.]");
        fill(a, "not my password", "long enough 12345", "long enough 12345");
        click(a, "Save");
        await(a, "[The current password is not correct.]");
        fill(a, PASSWORD, "second secret 123", "second secret 123");
        click(a, "Save");
        await(a, "[Password saved][Your new password is now active.]");
        assertNotNull(login(email, "second secret 123"));
        click(a, "OK");

        click(a, "Change password");
        click(a, "Forgot password?");
        await(a, "We sent a code to " + email + ".");
        await(a, "[Resend code]");
        fill(a, "000000".equals(lastCode(email, "password")) ? "111111" : "000000", "third secret 1234", "third secret 1234");
        click(a, "Save");
        await(a, "[" + a.getString(com.talvenia.app.R.string.error_invalid_code) + "]");
        assertNotNull(login(email, "second secret 123"));
        fill(a, lastCode(email, "password"));
        click(a, "Save");
        await(a, "[Password saved]");
        assertTrue(serverLog().contains("HTTP POST /v1/me/password/code 200"));
        assertNull(login(email, "second secret 123"));
        assertNotNull(login(email, "third secret 1234"));
    }

    /**
     * Feedback and its rules: 1 to 2000 characters (blank can't be sent, typing stops at 2000); sent, it reaches the
     * server and the button says so for 3 s; the server's limit per hour is shown in the dialog, which keeps the text.
     */
    @Test
    public void sendFeedbackAndItsRules() throws Exception {
        String email = "fb" + System.nanoTime() + "@example.com";
        MainActivity a = accountPage(email);
        click(a, "Send feedback");
        await(a, "[Basic device and connection details are sent along with your message.]");
        EditText input = fields(a).get(0);
        View send = button(a, "Send");
        assertFalse(send.isEnabled());
        input.setText("  \n  ");
        assertFalse(send.isEnabled());
        input.setText("y".repeat(2500));
        assertEquals(2000, input.length());
        assertTrue(send.isEnabled());
        click(a, "Send");
        assertTrue(settle(() -> dialog() == null, 15000));
        assertTrue(serverLog().contains("FEEDBACK " + email + " 2000"));
        assertFalse(button(a, "Feedback sent").isEnabled());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(button(a, "Send feedback").isEnabled());

        // Four more from another sign-in of the account fill the stand-in's 5 an hour.
        String token = login(email, PASSWORD);
        for (int i = 0; i < 4; i++) assertEquals(200, call("POST", "/feedback", token, new JSONObject().put("message", "more " + i).put("platform", "android")).getInt("status"));
        click(a, "Send feedback");
        fill(a, "One more thing");
        click(a, "Send");
        await(a, "[You have sent a lot of feedback recently. Please try again later.]");
        assertEquals("One more thing", fields(a).get(0).getText().toString());
        assertTrue(button(a, "Send").isEnabled());
    }

    /** Sign out ends the session on the server and shows the sign-in screen; with always-on lockdown
     *  recorded, the dialog adds its note. */
    @Test
    public void signOut() throws Exception {
        String email = "out" + System.nanoTime() + "@example.com";
        MainActivity a = accountPage(email);
        click(a, "Sign out");
        await(a, "[Sign out?][You will be disconnected and signed out on this device.]");
        assertFalse(texts(top(a)).contains("Always-on"));
        click(a, "Cancel");
        // The service records the system's always-on and lockdown switches where the dialog reads them.
        EndpointHelper.prefsInstance.getPrefs(a).edit().putBoolean("always_on", true).putBoolean("always_on_lockdown", true).commit();
        click(a, "Sign out");
        await(a, "signed out on this device. Always-on VPN with blocking is turned on");
        click(a, "Sign out");
        assertTrue(settle(() -> a.signInScreen != null, 15000));
        assertTrue(serverLog().contains("HTTP POST /v1/auth/logout 200"));
        assertTrue(screenTexts(a).contains("[Sign in][Create account]"));
        assertFalse(a.store.readVaultJson().has("token"));
    }

    /** Contact support: the WeChat id goes to the clipboard; the plan button opens the WhatsApp chat. */
    @Test
    public void contactSupport() throws Exception {
        String email = "help" + System.nanoTime() + "@example.com";
        MainActivity a = accountPage(email);
        click(a, "Copy WeChat ID");
        ClipboardManager clipboard = a.getSystemService(ClipboardManager.class);
        assertEquals("example_support", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(screenTexts(a).contains("[WeChat ID copied]"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(screenTexts(a).contains("[Copy WeChat ID]"));
        click(a, "Change plan");
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("https://wa.me/6200000000000?text=Halo%2C%20saya%20ingin%20mengubah%20paket%20Lintas%20Net%20saya.%20Email%20akun%3A%20"
                + email.replace("@", "%40"), chat.getData().toString());
    }
}
