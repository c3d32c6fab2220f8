package app.ui;

/**
 * Kind 0 counts one recovery in the day's ConnectionStats, in the bucket of its duration against
 * EventBatcher.flushDelays (EventBatcher.withToday).
 */
public final class RecoveryRecorder implements r.l_2 {
    public final long durationMs;
    public final int kind;

    public RecoveryRecorder(long durationMs, int kind) {
        this.durationMs = durationMs;
        this.kind = kind;
    }

    @Override
    public final Object b(Object obj) {
        ConnectionStats stats = (ConnectionStats) obj;
        stats.recoveries[EndpointHelper.findBucketIndex(this.durationMs, EventBatcher.flushDelays)]++;
        return h.f_2.c;
    }
}
