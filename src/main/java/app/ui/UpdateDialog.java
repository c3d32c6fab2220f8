package app.ui;

import android.app.AlertDialog;

/**
 * The update dialog now shown. dismissOnly is true while its button only closes it (no download
 * to start from it).
 */
public final class UpdateDialog {
    public final AlertDialog dialog;
    public boolean dismissOnly;

    public UpdateDialog(AlertDialog dialog, boolean dismissOnly) {
        this.dialog = dialog;
        this.dismissOnly = dismissOnly;
    }
}
