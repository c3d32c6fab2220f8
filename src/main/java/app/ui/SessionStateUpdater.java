package app.ui;

import android.os.SystemClock;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Updates the connection metadata and session events for the log exporter. */
public final class SessionStateUpdater implements Function1 {
    public final int mode;
    public final boolean enabled;

    public SessionStateUpdater(int mode, boolean enabled) {
        this.mode = mode;
        this.enabled = enabled;
    }

    /**
     * Mode 0 starts a new connection record; any other mode records a sleep or wake flip. Both
     * change the recorder only while holding its monitor.
     */
    @Override public final Object invoke(Object value) {
        if (mode == 0) {
            EventBatcher recorder = (EventBatcher) value;
            ConnectSource source = this.enabled ? ConnectSource.AUTO : ConnectSource.USER;
            synchronized (recorder) {
                recorder.stopTimer();
                recorder.giveUpTime = null;
                // Uses a monotonic start time, while events are stamped with wall-clock time. Any
                // pending disconnect is dropped.
                recorder.connection = new Connection(source, SystemClock.elapsedRealtime());
            }
        } else {
            EventBatcher recorder = (EventBatcher) value;
            boolean on = this.enabled;
            synchronized (recorder) {
                /* record the sleep/wake transition only when the state flips, so a redundant broadcast never
                   adds an event. guarded by the recorder's monitor like the rest of its mutations */
                if (on != recorder.sleeping) {
                    recorder.sleeping = on;
                    recorder.addEvent(new ConnectionEvent(System.currentTimeMillis(),
                            on ? SessionEventType.SLEEP : SessionEventType.WAKE,
                            null, null, null, null, null, null, null, null, 1020));
                    recorder.save();
                }
            }
        }
        return Unit.INSTANCE;
    }
}
