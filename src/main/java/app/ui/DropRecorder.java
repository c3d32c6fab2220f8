/*
 * A Function1 whose kind selects how a dropped connection is recorded. Kind 0 runs against an
 * EventBatcher. Under its lock it stops the timer, stamps giveUpTime, logs a DROP ConnectionEvent
 * and saves. It then applies a kind 2 DropRecorder to today's stats through
 * EventBatcher.withToday. Kinds 1 and 2 take a ConnectionStats and record the drop; only kind 1
 * also adds to gaveUp.
 */
package app.ui;

import android.os.SystemClock;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class DropRecorder implements Function1 {
    public final ErrorCategory target; public final int kind;

    public DropRecorder(ErrorCategory subsystem, int kind) {
        this.kind = kind;
        this.target = subsystem;
    }
    @Override public Object invoke(Object obj) {
        switch (kind) {
        case 0: {
            ErrorCategory subsystem = this.target;
            EventBatcher eventBatcher = (EventBatcher) obj;
            Intrinsics.checkNotNullParameter(eventBatcher, "it");
            synchronized (eventBatcher) {
                // The drop is logged only with no live connection, no earlier give-up and a tick
                // already seen. Because giveUpTime is set below, a repeated call records nothing.
                if (eventBatcher.connection == null && eventBatcher.giveUpTime == null
                        && eventBatcher.lastTickTime != null) {
                    // With no network, a failure in one of EventBatcher.retryableSubsystems is
                    // blamed on NETWORK instead of the reporting subsystem.
                    ErrorCategory cause = eventBatcher.state == NetworkType.NONE
                            && EventBatcher.retryableSubsystems.contains(subsystem) ? ErrorCategory.NETWORK : subsystem;
                    eventBatcher.stopTimer();
                    eventBatcher.giveUpTime = SystemClock.elapsedRealtime();
                    eventBatcher.addEvent(new ConnectionEvent(System.currentTimeMillis(),
                            SessionEventType.DROP, null, null, null, cause, null, null,
                            eventBatcher.dropDetail, null, 732));
                    // The daily stats receive the same cause as the logged event, rewrite
                    // included.
                    EventBatcher.withToday(eventBatcher, new DropRecorder(cause, 2));
                    eventBatcher.save();
                }
            }
            return Unit.INSTANCE;
        }
        case 1: {
            ErrorCategory subsystem = this.target;
            ConnectionStats connectionStats = (ConnectionStats) obj;
            Intrinsics.checkNotNullParameter(connectionStats, "it");
            connectionStats.recordDrop(subsystem);
            connectionStats.gaveUp++;
            return Unit.INSTANCE;
        }
        default: {
            ErrorCategory subsystem = this.target;
            ConnectionStats connectionStats = (ConnectionStats) obj;
            Intrinsics.checkNotNullParameter(connectionStats, "it");
            connectionStats.recordDrop(subsystem);
            return Unit.INSTANCE;
        }
        }
    }
}
