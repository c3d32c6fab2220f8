package app.ui;

import android.content.BroadcastReceiver;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Finishes a widget broadcast once its refresh has run. kind tells the broadcast apart (0 options
 * changed, 1 update, 2 toggle); each one only finishes its pending result.
 */
public final class RefreshCallback implements Function0 {
    public final BroadcastReceiver.PendingResult pending;

    public RefreshCallback(BroadcastReceiver.PendingResult pending, int kind) {
        this.pending = pending;
    }

    @Override
    public final Object invoke() {
        this.pending.finish();
        return Unit.INSTANCE;
    }
}
