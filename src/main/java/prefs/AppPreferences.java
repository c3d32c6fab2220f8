/*
 * A static entry point that returns the app's SharedPreferences for a given context, leaving the
 * opening to EndpointHelper.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.ui.EndpointHelper;

/** The app's preferences, as EndpointHelper.SETTINGS opens them. */
public final class AppPreferences {
    /**
     * Private, so the class is never instantiated and is only used statically.
     */
    private AppPreferences() {
    }

    public static SharedPreferences getPrefs(Context context) {
        return EndpointHelper.Companion.getSETTINGS().preferences(context);
    }
}
