package app.ui;

import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;

public final class CounterRecorder implements kotlin.jvm.functions.Function1 {
    public final long elapsedMs;
    public final Connection category;

    public CounterRecorder(Connection category, long elapsedMs) {
        this.category = category;
        this.elapsedMs = elapsedMs;
    }

    /**
     * Adds one attempt and one success at the connection state's ordinal, and one hit in the
     * connectMs bucket chosen for elapsedMs against retryDelays.
     */
    @Override
    public final Object invoke(Object obj) {
        ConnectionStats stats = (ConnectionStats) obj;
        Intrinsics.checkNotNullParameter(stats, "it");
        int[] attempts = stats.attempts;
        Connection state = this.category;
        attempts[state.trigger.ordinal()]++;
        stats.successes[state.trigger.ordinal()]++;
        int[] connectMs = stats.connectMs;
        ArrayList retryDelays = EventBatcher.retryDelays;
        connectMs[EndpointHelper.findBucketIndex(this.elapsedMs, retryDelays)]++;
        return kotlin.Unit.INSTANCE;
    }
}
