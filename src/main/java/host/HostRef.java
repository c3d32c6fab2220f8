package host;

import app.ui.AccountClient;
import app.ui.ActivityTask;

import com.talvenia.app.MainActivity;

/**
 * The sign-in screen's host: its activity, the account client, and the way it runs a sign-in
 * call off the UI thread with the result (or the exception) handed back on the UI thread while
 * the activity lives.
 */
public final class HostRef {
    public final MainActivity activity;

    public HostRef(MainActivity activity) {
        this.activity = activity;
    }

    /** The activity's client; read at call time, as the activity creates it off the main thread. */
    public final AccountClient accountClient() {
        return this.activity.api;
    }

    public final void submit(kotlin.jvm.functions.Function0 task, kotlin.jvm.functions.Function1 onSuccess, kotlin.jvm.functions.Function1 onFailure) {
        this.activity.backgroundExecutor.execute(new ActivityTask(task, this.activity, onSuccess, onFailure));
    }
}
