/*
 * Handles button clicks for three dialogs, chosen by action. Action 0 opens the first launchable
 * screen from StartupAppList, falling back to this app's details page and then to Settings. Action
 * 1 requests a disconnect and then runs logout on a worker. Any other action saves the chosen
 * language and, when it differs from the current one, updates the running service and recreates
 * the activity.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.talvenia.app.ConnectionService;
import com.talvenia.app.MainActivity;

import kotlin.Pair;

import java.util.List;
import kotlin.collections.SetsKt;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int action;

    public DialogClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        String language;
        switch (this.action) {
            case 0:
                Activity activity = this.activity;
                activity.getClass();
                // Tries each package/class pair in order and stops at the first one that starts.
                // Any exception, such as a missing activity or a denied permission, moves on to
                // the next pair.
                for (Pair pair : (List<Pair>) StartupAppList.STARTUP_APPS) {
                    try {
                        activity.startActivity(new Intent().setClassName((String) pair.getFirst(), (String) pair.getSecond()));
                        return;
                    } catch (Exception notStarted) {
                    }
                }
                // If no pair worked, it falls back to this app's details page and then to the
                // general Settings screen. If both fail, the click does nothing.
                try {
                    activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName())));
                    return;
                } catch (Exception noAppDetails) {
                    try {
                        activity.startActivity(new Intent("android.settings.SETTINGS"));
                        return;
                    } catch (Exception noSettings) {
                        return;
                    }
                }
            case 1:
                MainActivity mainActivity = this.activity;
                ResumeHelper.requestDisconnect(mainActivity);
                // The disconnect request is made before the logout work is queued. The logout
                // itself runs through runOnWorker, not on the click thread.
                MainActivity.runOnWorker(mainActivity, new LogoutTask(mainActivity, 0), new MainActionHandler(mainActivity, 6));
                return;
            default:
                // Item 0 picks "id"; any other index, including 1, picks "en".
                if (which == 0) {
                    language = "id";
                } else {
                    language = "en";
                }
                dialogInterface.dismiss();
                // Computed before the write, so the comparison is against the previously stored
                // language.
                boolean unchanged = language.equals(VpnUtils.getAppLanguage(this.activity));
                if (!SetsKt.setOf(new String[]{"id", "en"}).contains(language)) {
                    throw new IllegalArgumentException("Failed requirement.".toString());
                } else if (EndpointHelper.prefsInstance.getPrefs(this.activity).edit().putString("language", language).commit()) {
                    if (!unchanged) {
                        ConnectionService connectionService = ConnectionService.instance;
                        if (connectionService != null) {
                            connectionService.applyLanguage();
                            // applyLanguage runs in every state, but the notification is rebuilt
                            // only when the service is not "disconnected".
                            if (!ConnectionService.state.equals("disconnected")) {
                                connectionService.updateNotification();
                            }
                        }
                        // recreate reloads the activity so its views use the new language. It is
                        // skipped when the choice matches the stored one.
                        this.activity.recreate();
                        return;
                    }
                    return;
                } else {
                    throw new IllegalStateException("Check failed.".toString());
                }
        }
    }
}
