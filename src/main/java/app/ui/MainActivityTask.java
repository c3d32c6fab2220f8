/*
 * Runnable that performs one MainActivity job, chosen by an action code fixed at construction.
 * Most codes call a single activity method. Code 6 is a start-up sequence: it builds the vault and
 * account client, releases readyLatch, loads cached preferences and network data, checks sign-in,
 * and posts the outcome to ActivityTask on the UI thread. Codes 7 and 4 fetch update information
 * off the caller's thread and post an UpdateResultTask. Codes 8 and 3 do nothing unless an
 * activity flag is set.
 */
package app.ui;

import android.content.SharedPreferences;

import com.talvenia.app.MainActivity;

import org.json.JSONObject;

import kotlin.Result.Failure;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MainActivityTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dispatches on the action code. Any code not listed falls through to the account refetch.
        int action = this.action;
        if (action == 5) {
            this.activity.updateConnectButton();
        } else if (action == 6) {
            final MainActivity mainActivity = this.activity;
            // store and api are assigned before readyLatch.countDown(), so any thread released by
            // the latch sees both already set.
            mainActivity.store = new SecureVault(mainActivity);
            mainActivity.api = new AccountClient(mainActivity.store);
            mainActivity.readyLatch.countDown();
            EndpointHelper.prefsInstance.getPrefs(mainActivity).getAll();
            EndpointHelper.landDataInstance.loadLandData(mainActivity);
            // If the saved spot is missing or fails to parse, spot stays null, and ActivityTask
            // receives that null.
            String savedSpot = EndpointHelper.prefsInstance.getPrefs(mainActivity).getString("network_spot", (String) null);
            Answer spot = null;
            if (savedSpot != null) {
                try {
                    spot = NetworkSpotParser.parse(new JSONObject(savedSpot));
                } catch (Exception e) {
                    spot = null;
                }
            }
            EndpointHelper.cachedLatencies(mainActivity);
            EndpointHelper helper = EndpointHelper.prefsInstance;
            SharedPreferences prefs = helper.getPrefs(mainActivity);
            // The routing_mode key is removed once, and later runs find it absent and skip the
            // edit.
            if (prefs.contains("routing_mode")) {
                prefs.edit().remove("routing_mode").apply();
            }
            Object signedIn;
            JSONObject cachedAccount = null;
            try {
                signedIn = mainActivity.api.isSignedIn();
            } catch (Throwable th) {
                // A thrown sign-in check becomes a Failure. It is still forwarded to
                // ActivityTask kind 2, but the follow-up steps below run only when the result is
                // exactly TRUE.
                signedIn = new Failure(th);
            }
            boolean failed = signedIn instanceof Failure;
            // The three TRUE-only steps run in this order: the process-exit check, then the
            // background device-identity work, then reading the account cache.
            if (Intrinsics.areEqual(failed ? null : signedIn, Boolean.TRUE)) {
                ResumeHelper.checkProcessExit(mainActivity);
            }
            if (Intrinsics.areEqual(failed ? null : signedIn, Boolean.TRUE)) {
                DeviceIdentity.runInBackground(mainActivity, new UiCallback(mainActivity.api, mainActivity, 9));
            }
            if (Intrinsics.areEqual(failed ? null : signedIn, Boolean.TRUE)) {
                String accountCache = EndpointHelper.prefsInstance.getPrefs(mainActivity).getString("account_cache", (String) null);
                SecureVault secureVault = mainActivity.store;
                if (secureVault != null) {
                    String vaultUserId = secureVault.readVaultJson().optString("userId");
                    Intrinsics.checkNotNullExpressionValue(vaultUserId, "optString(...)");
                    // The cache is used only when both the vault userId and the cache text are
                    // non-blank and the userIds match. For example, vault userId u1 with a cache
                    // whose userId is u2 leaves cachedAccount null.
                    if (!StringsKt.isBlank(vaultUserId) && accountCache != null && !StringsKt.isBlank(accountCache)) {
                        try {
                            JSONObject cached = new JSONObject(accountCache);
                            if (Intrinsics.areEqual(cached.optString("userId"), vaultUserId)) {
                                cachedAccount = cached.optJSONObject("account");
                            }
                        } catch (Exception e) {
                            // A malformed account cache is ignored
                        }
                    }
                } else {
                    // A null store at this point throws Kotlin's uninitialized-property exception
                    // instead of continuing.
                    Intrinsics.throwUninitializedProperty("store");
                    throw null;
                }
            }
            // This runs on every code-6 path. signedIn is either the sign-in result or a Failure,
            // and cachedAccount is null unless the checks above matched.
            mainActivity.runOnUiThread(new ActivityTask(mainActivity, signedIn, cachedAccount, spot, 2));
        } else if (action == 8) {
            MainActivity mainActivity = this.activity;
            // Code 8 refreshes the location cache only while defaultNetworkActive is true.
            if (mainActivity.defaultNetworkActive) {
                MainActivity.refreshLocationCache(mainActivity, (Long) null, (Long) null, 7);
            }
        } else if (action == 7) {
            MainActivity mainActivity = this.activity;
            final UpdateInfo info = UpdateChecker.fetchLatestInfo(mainActivity.fetchServerList());
            // Codes 7 and 4 perform the same fetch and differ only in the last UpdateResultTask
            // argument, 0 or 1.
            mainActivity.runOnUiThread(new UpdateResultTask(mainActivity, info, 0));
        } else if (action == 4) {
            MainActivity mainActivity = this.activity;
            final UpdateInfo info = UpdateChecker.fetchLatestInfo(mainActivity.fetchServerList());
            mainActivity.runOnUiThread(new UpdateResultTask(mainActivity, info, 1));
        } else if (action == 3) {
            MainActivity mainActivity = this.activity;
            // Code 3 refreshes the view only while callbackPending is set.
            if (mainActivity.callbackPending) {
                mainActivity.refreshKeepingScroll();
            }
        } else if (action == 2) {
            this.activity.updateConnectionState(false);
        } else if (action == 1) {
            this.activity.autoConnect();
        } else if (action == 0) {
            this.activity.updateFeedbackButton();
        } else {
            MainActivity.retryAccountFetch(this.activity);
        }
    }
}
