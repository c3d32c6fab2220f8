package app.ui;

import static app.ui.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talvenia.app.ConnectionService;
import com.talvenia.app.MainActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

/** Jobs 7, 8, 9, 12 and 21 of ../shared/jobs.md (the account page), and the device limit, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    static final String PASSWORD = "correct horse 42";

    @BeforeClass
    public static void server() throws Exception {
        startServer();
    }

    // ---- driving the screen ----

    static View top(MainActivity a) {
        return dialog() != null ? dialog().getWindow().getDecorView() : a.getWindow().getDecorView();
    }

    static void edits(View root, List<EditText> out) {
        if (root.getVisibility() != View.VISIBLE) return;
        if (root instanceof EditText) out.add((EditText) root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) edits(((ViewGroup) root).getChildAt(i), out);
    }

    /** The visible text fields of the dialog on top (else of the screen), in screen order. */
    static List<EditText> fields(MainActivity a) {
        List<EditText> out = new ArrayList<>();
        edits(top(a), out);
        return out;
    }

    static View clickable(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && root.isClickable() && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = clickable(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The button showing this text, in the dialog on top (else on the screen). */
    static Button button(MainActivity a, String text) {
        View v = clickable(top(a), text);
        assertNotNull("no '" + text + "' in " + texts(top(a)), v);
        return (Button) v;
    }

    static void click(MainActivity a, String text) {
        button(a, text).performClick();
        settle(() -> false, 100);
    }

    static boolean shows(MainActivity a, String text) {
        return settle(() -> texts(top(a)).contains(text), 15000);
    }

    /** Where the code field (hint 000000) is among the screen's fields, or -1. */
    static int codeField(MainActivity a) {
        List<EditText> fields = fields(a);
        for (int i = 0; i < fields.size(); i++) if ("000000".contentEquals(String.valueOf(fields.get(i).getHint()))) return i;
        return -1;
    }

    /** Creates an account through the sign-in screen and returns the signed-in activity. */
    static MainActivity signUp(String email) throws Exception {
        // The user put off the stand-in's newer release earlier ("Later"), so no update offer covers these screens.
        EndpointHelper.settings.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("update_later_version", "0.1.62")
                .putLong("update_later_until", System.currentTimeMillis() + 86400000L).commit();
        MainActivity a = launch().get();
        click(a, "Create account");
        fields(a).get(0).setText(email);
        click(a, "Send code");
        assertTrue(screenTexts(a), settle(() -> code(email, "signin") != null && codeField(a) >= 0, 20000));
        List<EditText> fields = fields(a);
        fields.get(codeField(a)).setText(code(email, "signin"));
        fields.get(codeField(a) + 1).setText(PASSWORD);
        click(a, "Create account");
        assertTrue(screenTexts(a), settle(() -> a.accountJson != null && a.signInScreen == null, 20000));
        return a;
    }

    /** Signs up and opens the account page from the avatar in the header. */
    static MainActivity accountPage(String email) throws Exception {
        MainActivity a = signUp(email);
        clickAvatar(a);
        return a;
    }

    static void clickAvatar(MainActivity a) {
        List<View> avatars = new ArrayList<>();
        avatars(a.getWindow().getDecorView(), avatars);
        avatars.get(0).performClick();
        assertTrue(settle(() -> a.screenMode == 1, 2000));
    }

    static void avatars(View root, List<View> out) {
        if (root instanceof InitialAvatar) out.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) avatars(((ViewGroup) root).getChildAt(i), out);
    }

    // ---- the stand-in server, as another client of the same account ----

    static String code(String email, String purpose) {
        try {
            return lastCode(email, purpose);
        } catch (Exception e) {
            return null;
        }
    }

    static String serverLog() throws Exception {
        return new String(Files.readAllBytes(new File(serverDir(), "server.log").toPath()), StandardCharsets.UTF_8);
    }

    static JSONObject call(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("talvenia.api") + "/v1" + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        String text = new String((status < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
        return new JSONObject(text).put("status", status);
    }

    static String login(String email, String password) throws Exception {
        return call("POST", "/auth/login", null, new JSONObject().put("email", email).put("password", password)).optString("token", null);
    }

    // ---- the jobs ----

    /** Job 7: plan, usage left and expiry, the account's devices and links; a link and a device removed; the rename. */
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

        // Remove the link: confirm, the server deletes it, the page drops the row and says so.
        String linkId = a.accountJson.getJSONArray("devices").getJSONObject(0).getString("id");
        ((ViewGroup) a.deviceRows.get(linkId)).getChildAt(1).performClick();
        assertTrue(shows(a, "[Remove Living room TV?][This link will stop working.]"));
        click(a, "Remove");
        assertTrue(shows(a, "Link removed"));
        assertTrue(serverLog().contains("HTTP DELETE /v1/devices/" + linkId + " 200"));
        assertFalse(screenTexts(a).contains("Living room TV"));
        String deviceId = a.accountJson.getJSONArray("devices").getJSONObject(0).getString("id");
        ((ViewGroup) a.deviceRows.get(deviceId)).getChildAt(1).performClick();
        assertTrue(shows(a, "[Remove Old tablet?][This device will be signed out and lose access.]"));
        click(a, "Remove");
        assertTrue(shows(a, "Device removed"));
        assertTrue(serverLog().contains("HTTP DELETE /v1/devices/" + deviceId + " 200"));
        assertFalse(screenTexts(a).contains("Old tablet"));

        // Rename: the JVM's HttpURLConnection refuses PATCH before anything is sent, so the dialog stays
        // open with the "can't reach the service" error, the name unchanged (Android's client sends it).
        String name = a.accountJson.getJSONObject("user").optString("name");
        click(a, "Name");
        assertTrue(shows(a, "Device name"));
        fields(a).get(0).setText("Alice");
        click(a, "Save");
        assertTrue(shows(a, "Can't reach the service"));
        assertFalse(serverLog().contains("PATCH /v1/me"));
        assertEquals(name, a.accountJson.getJSONObject("user").optString("name"));
    }

    /** The server refuses a device past the plan's limit (2 on the trial); the home screen says so. */
    @Test
    public void deviceLimitIsShown() throws Exception {
        String email = "limit" + System.nanoTime() + "@example.com";
        MainActivity a = signUp(email);
        String token = login(email, PASSWORD);
        call("POST", "/links", token, new JSONObject().put("name", "Router"));
        call("POST", "/links", token, new JSONObject().put("name", "Laptop"));
        ShadowVpnService.setPrepareResult(null);
        a.connectButton.performClick();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        org.robolectric.android.controller.ServiceController<ConnectionService> service =
                Robolectric.buildService(ConnectionService.class, start).create().startCommand(0, 1);
        assertTrue(settle(() -> "disconnected".equals(ConnectionService.state), 20000));
        assertTrue(serverLog().contains("HTTP POST /v1/connect 403"));
        // The home screen reads the service's state once a second (PeriodicTask): the clock moves on while waiting.
        assertTrue(screenTexts(a), settle(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return screenTexts(a).contains("[Your plan's device limit is reached. Remove a device first.]");
        }, 5000));
        service.destroy();
        ShadowVpnService.reset();
    }

    /** Job 8: a new password with the current one, then with an emailed code; each reaches the server. */
    @Test
    public void changePasswordWithCurrentPasswordAndWithEmailedCode() throws Exception {
        String email = "pass" + System.nanoTime() + "@example.com";
        MainActivity a = accountPage(email);
        click(a, "Change password");
        assertTrue(shows(a, "[Current password]"));
        List<EditText> f = fields(a);
        f.get(0).setText(PASSWORD);
        f.get(1).setText("second secret 123");
        f.get(2).setText("second secret 123");
        click(a, "Save");
        assertTrue(shows(a, "[Password saved][Your new password is now active.]"));
        assertNotNull(login(email, "second secret 123"));
        click(a, "OK");

        click(a, "Change password");
        click(a, "Forgot password?");
        assertTrue(shows(a, "We sent a code to " + email + "."));
        assertTrue(shows(a, "[Resend code]"));
        f = fields(a);
        f.get(0).setText(code(email, "password"));
        f.get(1).setText("third secret 1234");
        f.get(2).setText("third secret 1234");
        click(a, "Save");
        assertTrue(shows(a, "[Password saved]"));
        assertTrue(serverLog().contains("HTTP POST /v1/me/password/code 200"));
        assertNull(login(email, "second secret 123"));
        assertNotNull(login(email, "third secret 1234"));
    }

    /** The password rules: length and match checked in the dialog; a wrong current password or code refused by the server. */
    @Test
    public void passwordChangeRules() throws Exception {
        String email = "rules" + System.nanoTime() + "@example.com";
        MainActivity a = accountPage(email);
        click(a, "Change password");
        List<EditText> f = fields(a);
        Button save = button(a, "Save");
        assertFalse(save.isEnabled());
        f.get(0).setText(PASSWORD);
        f.get(1).setText("too short");
        f.get(2).setText("too short");
        click(a, "Save");
        assertTrue(shows(a, "[The password must be 12 to 128 characters long.]"));
        f.get(1).setText("long enough 12345");
        f.get(2).setText("long enough 54321");
        click(a, "Save");
        assertTrue(shows(a, "[The passwords do not match.]"));
        f.get(0).setText("not my password");
        f.get(2).setText("long enough 12345");
        click(a, "Save");
        assertTrue(shows(a, "[The current password is not correct.]"));
        click(a, "Forgot password?");
        assertTrue(shows(a, "[Resend code]"));
        fields(a).get(0).setText("000000".equals(code(email, "password")) ? "111111" : "000000");
        click(a, "Save");
        assertTrue(shows(a, "[" + a.getString(com.talvenia.app.R.string.error_invalid_code) + "]"));
        assertNotNull(login(email, PASSWORD));
    }

    /** Job 9: feedback sent from the account page reaches the server; the button says so for 3 s. */
    @Test
    public void sendFeedback() throws Exception {
        String email = "fb" + System.nanoTime() + "@example.com";
        MainActivity a = accountPage(email);
        click(a, "Send feedback");
        assertTrue(shows(a, "[Basic device and connection details are sent along with your message.]"));
        fields(a).get(0).setText("The app works well");
        click(a, "Send");
        assertTrue(settle(() -> dialog() == null, 15000));
        assertTrue(serverLog().contains("FEEDBACK " + email + " 18"));
        assertFalse(button(a, "Feedback sent").isEnabled());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(button(a, "Send feedback").isEnabled());
    }

    /** The feedback rules: 1 to 2000 characters (blank can't be sent, typing stops at 2000); the server's
     *  limit per hour is shown in the dialog, which keeps the text. */
    @Test
    public void feedbackRules() throws Exception {
        String email = "fbr" + System.nanoTime() + "@example.com";
        MainActivity a = accountPage(email);
        click(a, "Send feedback");
        EditText input = fields(a).get(0);
        Button send = button(a, "Send");
        assertFalse(send.isEnabled());
        input.setText("  \n  ");
        assertFalse(send.isEnabled());
        input.setText("y".repeat(2500));
        assertEquals(2000, input.length());
        assertTrue(send.isEnabled());
        click(a, "Send");
        assertTrue(settle(() -> dialog() == null, 15000));
        assertTrue(serverLog().contains("FEEDBACK " + email + " 2000"));

        // Four more from another sign-in of the account fill the stand-in's 5 an hour.
        String token = login(email, PASSWORD);
        for (int i = 0; i < 4; i++) assertEquals(200, call("POST", "/feedback", token, new JSONObject().put("message", "more " + i).put("platform", "android")).getInt("status"));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        click(a, "Send feedback");
        fields(a).get(0).setText("One more thing");
        click(a, "Send");
        assertTrue(shows(a, "[You have sent a lot of feedback recently. Please try again later.]"));
        assertEquals("One more thing", fields(a).get(0).getText().toString());
        assertTrue(button(a, "Send").isEnabled());
    }

    /** Job 12: sign out ends the session on the server and shows the sign-in screen; with always-on lockdown
     *  recorded, the dialog adds its note. */
    @Test
    public void signOut() throws Exception {
        String email = "out" + System.nanoTime() + "@example.com";
        MainActivity a = accountPage(email);
        click(a, "Sign out");
        assertTrue(shows(a, "[Sign out?][You will be disconnected and signed out on this device.]"));
        assertFalse(texts(top(a)).contains("Always-on"));
        click(a, "Cancel");
        // The service records the system's always-on and lockdown switches where the dialog reads them.
        EndpointHelper.prefsInstance.getPrefs(a).edit().putBoolean("always_on", true).putBoolean("always_on_lockdown", true).commit();
        click(a, "Sign out");
        assertTrue(shows(a, "signed out on this device. Always-on VPN with blocking is turned on"));
        click(a, "Sign out");
        assertTrue(settle(() -> a.signInScreen != null, 15000));
        assertTrue(serverLog().contains("HTTP POST /v1/auth/logout 200"));
        assertTrue(screenTexts(a).contains("[Sign in][Create account]"));
        assertFalse(a.store.readVaultJson().has("token"));
    }

    /** Job 21: contact support: the WeChat id goes to the clipboard; the plan button opens the WhatsApp chat. */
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
