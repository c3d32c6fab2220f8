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

    public MainActivityTask(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        // Dispatches on the action code. Any code not listed falls through to the status poll.
        int i = this.action;
        if (i == 5) {
            this.activity.updateConnectButton();
        } else if (i == 6) {
            final MainActivity mainActivity = this.activity;
            mainActivity.store = new SecureVault(mainActivity);
            mainActivity.api = new AccountClient(mainActivity.store);
            // Releases whoever waits for store and api. Both must be assigned before this
            // countdown.
            mainActivity.readyLatch.countDown();
            EndpointHelper.prefsInstance.getPrefs(mainActivity).getAll();
            EndpointHelper.landDataInstance.loadLandData(mainActivity);
            String string5 = EndpointHelper.prefsInstance.getPrefs(mainActivity).getString("network_spot", (String) null);
            Answer spot = null;
            if (string5 != null) {
                try {
                    // A malformed saved network spot is treated as absent.
                    spot = NetworkSpotParser.parse(new JSONObject(string5));
                } catch (Exception e) {
                    spot = null;
                }
            }
            EndpointHelper.cachedLatencies(mainActivity);
            EndpointHelper helper = EndpointHelper.prefsInstance;
            SharedPreferences prefs = helper.getPrefs(mainActivity);
            if (prefs.contains("routing_mode")) {
                // The routing_mode key is always cleared when present.
                prefs.edit().remove("routing_mode").apply();
            }
            Object obj;
            JSONObject portalCache = null;
            try {
                obj = mainActivity.api.isSignedIn();
            } catch (Throwable th) {
                // A thrown sign-in check becomes a Failure. It is still forwarded to
                // ActivityTask kind 2, but the follow-up steps below run only when the result is
                // exactly TRUE.
                obj = new Failure(th);
            }
            boolean failed = obj instanceof Failure;
            Object obj3 = failed ? null : obj;
            if (Intrinsics.areEqual(obj3, Boolean.TRUE)) {
                ResumeHelper.checkProcessExit(mainActivity);
            }
            if (Intrinsics.areEqual(failed ? null : obj, Boolean.TRUE)) {
                DeviceIdentity.runInBackground(mainActivity, new UiCallback(mainActivity.api, mainActivity, 9));
            }
            if (Intrinsics.areEqual(failed ? null : obj, Boolean.TRUE)) {
                String accountCache = EndpointHelper.prefsInstance.getPrefs(mainActivity).getString("account_cache", (String) null);
                SecureVault secureVault = mainActivity.store;
                if (secureVault != null) {
                    String string3 = secureVault.readVaultJson().optString("userId");
                    Intrinsics.checkNotNullExpressionValue(string3, "optString(...)");
                    // The cached account is used only when it belongs to the same non-blank userId
                    // stored in the vault.
                    if (!StringsKt.isBlank(string3) && accountCache != null && !StringsKt.isBlank(accountCache)) {
                        try {
                            JSONObject obj4 = new JSONObject(accountCache);
                            if (Intrinsics.areEqual(obj4.optString("userId"), string3)) {
                                portalCache = obj4.optJSONObject("account");
                            }
                        } catch (Exception e) {
                            // A malformed account cache is ignored
                        }
                    }
                } else {
                    Intrinsics.throwUninitializedProperty("store");
                    throw null;
                }
            }
            // All results are handed to the UI thread in a single task.
            mainActivity.runOnUiThread(new ActivityTask(mainActivity, obj, portalCache, spot, 2));
        } else if (i == 8) {
            MainActivity mainActivity3 = this.activity;
            // The location refresh runs only while the default network is active.
            if (mainActivity3.defaultNetworkActive) {
                MainActivity.refreshLocationCache(mainActivity3, (Long) null, (Long) null, 7);
            }
        } else if (i == 7) {
            MainActivity mainActivity4 = this.activity;
            final UpdateInfo info = UpdateChecker.fetchLatestInfo(mainActivity4.fetchServerList());
            mainActivity4.runOnUiThread(new UpdateResultTask(mainActivity4, info, 0));
        } else if (i == 4) {
            MainActivity mainActivity5 = this.activity;
            final UpdateInfo info2 = UpdateChecker.fetchLatestInfo(mainActivity5.fetchServerList());
            mainActivity5.runOnUiThread(new UpdateResultTask(mainActivity5, info2, 1));
        } else if (i == 3) {
            MainActivity mainActivity6 = this.activity;
            if (mainActivity6.callbackPending) {
                mainActivity6.refreshKeepingScroll();
            }
        } else if (i == 2) {
            this.activity.updateConnectionState(false);
        } else if (i == 1) {
            this.activity.autoConnect();
        } else if (i == 0) {
            this.activity.updateFeedbackButton();
        } else {
            MainActivity.retryAccountFetch(this.activity);
        }
    }
}
