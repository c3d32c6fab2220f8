package app.ui;

import android.content.DialogInterface;

import com.talvenia.app.MainActivity;

import java.util.List;

/**
 * The appearance dialog's choice: stores the picked mode under "appearance" and recreates the
 * activity, whose onCreate applies it (SYSTEM follows the system's night mode). Picking the
 * current mode only closes the dialog.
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
        // The new activity's onCreate reads the stored mode and switches the current theme.
        activity.recreate();
    }
}
