package app.ui;

import static app.ui.AppHarness.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;

import com.talvenia.app.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Opening the app, creating an account, signing in and the forgotten password, and the rules they rest
 * on, driven through the sign-in screen's own views against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {
    @BeforeClass
    public static void server() throws Exception {
        startServer();
    }

    /** Signs out from the account page, as a user does. */
    static void signOut(MainActivity a) {
        clickAvatar(a);
        click(a, "Sign out");
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(screenTexts(a), settle(() -> a.signInScreen != null && screenTexts(a).contains("[Welcome]"), 20000));
    }

    /** Opening the app, and the stored session: signed out, the welcome; a session made by sign-in is read back on the next start. */
    @Test
    public void openApp() throws Exception {
        MainActivity a = start();
        assertTrue(screenTexts(a), screenTexts(a).contains("[Welcome][Sign in or create an account to get started.][Sign in][Create account]"));
        signUp(a, "open" + System.nanoTime() + "@example.com");

        // the activity restarted (launch closes the running one first)
        long me = count("HTTP GET /v1/me 200");
        MainActivity b = launch().get();
        assertTrue(b.signedIn);
        assertNull(b.signInScreen);
        assertTrue(settle(() -> count("HTTP GET /v1/me 200") > me, 20000));
        await(b, "[0 B of 11 GB used]");
        String home = screenTexts(b);
        // the status line (what the connection service last reported), the connect button, the location row
        assertTrue(home, home.contains("[Talvenia][" + b.statusView.getText() + "]") && b.statusView.length() > 0);
        assertTrue(b.connectButton.isShown() && b.connectButton.hasOnClickListeners());
        assertTrue(home, home.contains("[Auto][Singapore]"));

        // A session saved for another base is not used: the next start wipes it and signs out.
        b.store.saveVaultJson(b.store.readVaultJson().put("apiUrl", "https://198.51.100.7/v1"));
        MainActivity c = launch().get();
        assertNotNull(c.signInScreen);
        assertTrue(screenTexts(c), screenTexts(c).contains("[Welcome]"));
        assertEquals("{}", c.store.readVaultJson().toString());
    }

    /** Creating an account: email, proof-of-work challenge, emailed code, a password of 12 or more; welcome with the trial plan. */
    @Test
    public void createAccount() throws Exception {
        MainActivity a = start();
        String email = "create" + System.nanoTime() + "@example.com";
        long challenges = count("HTTP GET /v1/auth/challenge 200"), refused = count("HTTP POST /v1/auth/start 400");
        sendCode(a, email);
        await(a, "[We sent a 6-digit code to your email.]");
        // the proof of the prefetched challenge was taken: /auth/start answered 200, not CHECK_FAILED
        assertTrue(count("HTTP GET /v1/auth/challenge 200") > challenges);
        assertEquals(refused, count("HTTP POST /v1/auth/start 400"));
        type(a, "000000", lastCode(email, "signin"));
        type(a, "", "eleven char");
        assertFalse(button(a, "Create account").isEnabled());
        type(a, "", PASSWORD);
        assertTrue(button(a, "Create account").isEnabled());
        click(a, "Create account");
        await(a, "[Welcome! Your free trial has started.]");
        assertNull(a.signInScreen);
        assertEquals("Free trial", a.accountJson.getJSONObject("plan").getString("planName"));
        assertFalse(a.store.readVaultJson().optString("token").isEmpty());
    }

    /** Sign-in: errors for an empty field, a bad email and a wrong password; then signed in with the password. */
    @Test
    public void signInWithPassword() throws Exception {
        String email = "pass" + System.nanoTime() + "@example.com";
        MainActivity a = signUp(email);
        signOut(a);
        // Back from the create step, then "Sign in": the sign-in step, not the create step.
        click(a, "Create account");
        await(a, "[Send code]");
        click(a, "‹  Back");
        click(a, "Sign in");
        assertTrue(screenTexts(a), screenTexts(a).contains("[Sign in][Enter your email address to sign in.]") && screenTexts(a).contains("[Continue]"));
        type(a, "Email address", "  ");
        assertFalse(button(a, "Continue").isEnabled());
        type(a, "Email address", "not-an-email");
        click(a, "Continue");
        await(a, "[Enter a valid email address.]");
        type(a, "Email address", email);
        click(a, "Continue");
        assertTrue(screenTexts(a), settle(() -> field(a, "Password") != null, 20000));
        assertFalse(button(a, "Sign in").isEnabled());
        type(a, "Password", "wrong password 1");
        click(a, "Sign in");
        await(a, "[Wrong email address or password.]");
        type(a, "Password", PASSWORD);
        click(a, "Sign in");
        assertTrue(screenTexts(a), settle(() -> a.signInScreen == null && a.signedIn, 20000));
        assertEquals(email, a.accountJson.getJSONObject("user").getString("email"));
    }

    /** Sign-in with an emailed code, and the code's rules: a wrong code is refused and cleared, the right one signs in. */
    @Test
    public void signInWithCode() throws Exception {
        MainActivity a = start();
        String email = "code" + System.nanoTime() + "@example.com";
        click(a, "Sign in");
        type(a, "Email address", email);
        click(a, "Continue");
        await(a, "[No account uses this email yet. Enter the code to create one.]");
        String code = lastCode(email, "signin");
        type(a, "000000", code.equals("123456") ? "654321" : "123456");
        type(a, "", PASSWORD);
        click(a, "Create account");
        await(a, "[That code is not correct.]");
        assertEquals("", field(a, "000000").getText().toString());
        type(a, "000000", code);
        click(a, "Create account");
        await(a, "[Welcome! Your free trial has started.]");
        assertEquals(email, a.accountJson.getJSONObject("user").getString("email"));
    }

    /** An emailed code is used up after five wrong tries: the next try shows it expired. */
    @Test
    public void expiredCode() throws Exception {
        MainActivity a = start();
        String email = "expired" + System.nanoTime() + "@example.com";
        sendCode(a, email);
        await(a, "[We sent a 6-digit code to your email.]");
        String wrong = lastCode(email, "signin").equals("123456") ? "654321" : "123456";
        type(a, "", PASSWORD);
        for (int i = 0; i < 5; i++) {
            type(a, "000000", wrong);
            click(a, "Create account");
            await(a, "[That code is not correct.]");
        }
        type(a, "000000", wrong);
        click(a, "Create account");
        await(a, "[This code has expired. Request a new one.]");
    }

    /** Forgot password from the password step: a code by email, a new password, signed in. */
    @Test
    public void forgotPassword() throws Exception {
        String email = "reset" + System.nanoTime() + "@example.com";
        MainActivity a = signUp(email);
        signOut(a);
        click(a, "Sign in");
        type(a, "Email address", email);
        click(a, "Continue");
        assertTrue(screenTexts(a), settle(() -> find(top(a), "Forgot password?") != null, 20000));
        click(a, "Forgot password?");
        await(a, "[Reset password]");
        type(a, "000000", lastCode(email, "reset"));
        type(a, "", "a brand new secret");
        click(a, "Save and sign in");
        assertTrue(screenTexts(a), settle(() -> a.signInScreen == null && a.signedIn, 20000));
        await(a, a.getString(com.talvenia.app.R.string.password_changed));
    }
}
