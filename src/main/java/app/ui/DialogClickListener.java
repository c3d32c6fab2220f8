package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.talvenia.app.ConnectionService;
import com.talvenia.app.MainActivity;

import kotlin.Pair;

import java.util.List;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int action;

    public DialogClickListener(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        String str;
        // 0 opens settings screens, 1 logs out, and any other action applies the picked language.
        switch (this.action) {
            case 0:
                Activity activity2 = this.activity;
                ServiceBundle bundle = MainActivity.serverCache;
                activity2.getClass();
                // Components are tried in order, stopping at the first start that does not throw.
                // If none works, it falls back to app details, then to general settings. Every
                // failure is swallowed.
                for (Pair pair : (List<Pair>) StartupAppList.STARTUP_APPS) {
                    try {
                        activity2.startActivity(new Intent().setClassName((String) pair.getFirst(), (String) pair.getSecond()));
                        return;
                    } catch (Exception unused) {
                    }
                }
                try {
                    activity2.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity2.getPackageName())));
                    return;
                } catch (Exception unused2) {
                    try {
                        activity2.startActivity(new Intent("android.settings.SETTINGS"));
                        return;
                    } catch (Exception unused3) {
                        return;
                    }
                }
            case 1:
                MainActivity mainActivity = this.activity;
                ServiceBundle bundle2 = MainActivity.serverCache;
                String state = ConnectionService.state;
                // Disconnect is requested before the logout task is queued on the worker.
                ResumeHelper.requestDisconnect(mainActivity);
                MainActivity.runOnWorker(mainActivity, new LogoutTask(mainActivity, 0), new MainActionHandler(mainActivity, 6));
                return;
            default:
                Activity activity3 = this.activity;
                ServiceBundle bundle3 = MainActivity.serverCache;
                // Index 0 selects "id". Every other index selects "en".
                if (which == 0) {
                    str = "id";
                } else {
                    str = "en";
                }
                dialogInterface.dismiss();
                // Compared before saving, so picking the current language only stores it and
                // closes the dialog.
                boolean equals = str.equals(VpnUtils.getAppLanguage(activity3));
                if (!i.u_2.u(new String[]{"id", "en"}).contains(str)) {
                    throw new IllegalArgumentException("Failed requirement.".toString());
                } else if (EndpointHelper.prefsInstance.getPrefs(activity3).edit().putString("language", str).commit()) {
                    if (!equals) {
                        String state2 = ConnectionService.state;
                        ConnectionService connectionService = ConnectionService.instance;
                        if (connectionService != null) {
                            connectionService.applyLanguage();
                            // The notification is refreshed only while not disconnected.
                            if (!ConnectionService.state.equals("disconnected")) {
                                connectionService.updateNotification();
                            }
                        }
                        activity3.recreate();
                        return;
                    }
                    return;
                } else {
                    throw new IllegalStateException("Check failed.".toString());
                }
        }
    }
}
