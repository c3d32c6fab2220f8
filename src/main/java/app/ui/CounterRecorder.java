package app.ui;

import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;

public final class CounterRecorder implements kotlin.jvm.functions.Function1 {
    public final long elapsedMs;
    public final Connection connection;

    public CounterRecorder(Connection connection, long elapsedMs) {
        this.connection = connection;
        this.elapsedMs = elapsedMs;
    }

    /**
     * Adds one attempt and one success at the ordinal of the connection's trigger, and one hit in the
     * connectMs bucket chosen for elapsedMs against retryDelays.
     */
    @Override
    public final Object invoke(Object obj) {
        ConnectionStats stats = (ConnectionStats) obj;
        Intrinsics.checkNotNullParameter(stats, "it");
        int[] attempts = stats.attempts;
        Connection connection = this.connection;
        attempts[connection.trigger.ordinal()]++;
        stats.successes[connection.trigger.ordinal()]++;
        int[] connectMs = stats.connectMs;
        ArrayList retryDelays = EventBatcher.retryDelays;
        connectMs[EndpointHelper.findBucketIndex(this.elapsedMs, retryDelays)]++;
        return kotlin.Unit.INSTANCE;
    }
}
