package app.ui;

import com.talvenia.app.MainActivity;

/**
 * Kind 0: whether a finished latency round may still be reported, i.e. the activity is alive and
 * the round still belongs to the current connection, network and boot.
 */
public final class PendingCheck {
    public final MainActivity activity;
    public final Round location;
    public final String networkId;
    public final String bootId;
    public final int kind;

    public PendingCheck(MainActivity activity, Round location, String networkId, String bootId, int kind) {
        this.activity = activity;
        this.location = location;
        this.networkId = networkId;
        this.bootId = bootId;
        this.kind = kind;
    }

    public final Object get() {
        MainActivity activity = this.activity;
        return !activity.isFinishing() && !activity.isDestroyed()
                && MainActivity.matchesConnection(activity, this.location, this.networkId, this.bootId);
    }
}
