/*
 * Adapts one payload to several callback shapes through a single Function1 class. The constructor
 * fixes kind and payload, and invoke casts both payload and argument to the types that kind needs,
 * so a mismatched argument fails with ClassCastException. Kinds 0 and 1 update an EventBatcher
 * under its lock and kind 2 updates a ConnectionStats. Kind 3 feeds a Double to a ring, kind 4
 * posts a Runnable, and the default formats one element of a collection.
 */
package app.ui;

import android.os.Handler;
import android.os.SystemClock;

import common.Notice;
import kotlin.Unit;
import kotlin.collections.AbstractCollection;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.Locale;

/**
 * The kind value picks the action and the payload type. Kind 0 takes a NetworkType and kind 1 a
 * ProbeStatus. Kind 2 takes a Notice, kind 3 a ProgressRing, kind 4 a Handler, and any other kind an
 * AbstractCollection.
 */
public final class PayloadFunction implements Function1 {
    public final int kind;
    public final Object payload;

    public PayloadFunction(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }
    @Override public Object invoke(Object obj) {
        switch (kind) {
        case 0: {
            NetworkType networkType = (NetworkType) payload;
            EventBatcher eventBatcher = (EventBatcher) obj;
            Intrinsics.checkNotNullParameter(eventBatcher, "it");
            synchronized (eventBatcher) {
                NetworkType existing = eventBatcher.state;
                eventBatcher.state = networkType;
                // The first assignment from null only stores the type. An event is logged and
                // saved only when a known type changes to a different one.
                if (existing != null && existing != networkType) {
                    eventBatcher.addEvent(new ConnectionEvent(System.currentTimeMillis(),
                            SessionEventType.NETWORK, null, null, null, null, null, null,
                            null, networkType, 508));
                    eventBatcher.save();
                }
            }
            return Unit.INSTANCE;
        }
        case 1: {
            ProbeStatus probeStatus = (ProbeStatus) payload;
            EventBatcher eventBatcher = (EventBatcher) obj;
            Intrinsics.checkNotNullParameter(eventBatcher, "it");
            String errorText = probeStatus.status;
            synchronized (eventBatcher) {
                Intrinsics.checkNotNullParameter(errorText, "status");
                // The status text goes through LogSanitizer before being kept as lastError.
                eventBatcher.lastError = LogSanitizer.sanitize(errorText);
                eventBatcher.lastSaveTime = SystemClock.elapsedRealtime();
            }
            return Unit.INSTANCE;
        }
        case 2: {
            Notice pair = (Notice) payload;
            ConnectionStats connectionStats = (ConnectionStats) obj;
            Intrinsics.checkNotNullParameter(connectionStats, "it");
            connectionStats.attempts[0]++;
            // The failure is stored as the reason's enum name lowercased with Locale.ROOT, so it
            // does not depend on the device language, joined to the detail text with a colon.
            String lowerCase = ((FailureReason) pair.first).name().toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            connectionStats.recordFailure(lowerCase + ":" + ((String) pair.second));
            return Unit.INSTANCE;
        }
        case 3: {
            ProgressRing progressRing = (ProgressRing) payload;
            // The argument must be a boxed Double; it is narrowed to float before the ring
            // redraws.
            progressRing.progress = (float) ((Double) obj).doubleValue();
            progressRing.invalidate();
            return Unit.INSTANCE;
        }
        case 4: {
            Handler handler = (Handler) payload;
            Runnable runnable = (Runnable) obj;
            Intrinsics.checkNotNullParameter(runnable, "it");
            handler.post(runnable);
            return Unit.INSTANCE;
        }
        default: {
            String objString;
            // The identity check lets a collection that contains itself print "(this Collection)"
            // instead of recursing into its own string form.
            if (obj == ((AbstractCollection) payload)) {
                objString = "(this Collection)";
            } else objString = String.valueOf(obj);
            return objString;
        }
        }
    }
}
