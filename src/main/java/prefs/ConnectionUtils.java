package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.ui.EndpointHelper;

/** The app's preferences, as EndpointHelper.SETTINGS opens them. */
public final class ConnectionUtils {
    private ConnectionUtils() {
    }

    public static SharedPreferences getPrefs(Context context) {
        return EndpointHelper.Companion.getSETTINGS().preferences(context);
    }
}
