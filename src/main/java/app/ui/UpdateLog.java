package app.ui;

import android.util.Log;

/**
 * The update download's progress log (kind 5, the only one used): each message goes to the
 * system log under the app's tag.
 */
public final class UpdateLog {
    public final int kind;

    public UpdateLog(int kind) {
        this.kind = kind;
    }

    public final void log(String message) {
        Log.i("TalveNia", "update: " + message);
    }
}
