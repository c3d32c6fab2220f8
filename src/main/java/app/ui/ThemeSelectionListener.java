package app.ui;

import android.content.DialogInterface;
import android.content.res.Configuration;

import com.talvenia.app.MainActivity;

import java.util.List;

/**
 * The appearance dialog's choice: stores the picked mode under "appearance", switches the current
 * theme (SYSTEM follows the system's night mode) and rebuilds the screen. Picking the current
 * mode only closes the dialog.
 */
public final class ThemeSelectionListener implements DialogInterface.OnClickListener {
    public final List entries;
    public final MainActivity activity;

    public ThemeSelectionListener(List entries, MainActivity activity) {
        this.entries = entries;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity activity = this.activity;
        dialogInterface.dismiss();
        ThemeMode mode = (ThemeMode) this.entries.get(which);
        if (mode == activity.themeMode) {
            return;
        }
        activity.prefs().edit().putString("appearance", mode.name()).apply();
        activity.themeMode = mode;
        boolean night = (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        VpnUtils.currentTheme = mode == ThemeMode.DARK || mode == ThemeMode.SYSTEM && night ? VpnUtils.darkTheme : VpnUtils.lightTheme;
        activity.recreate();
    }
}
