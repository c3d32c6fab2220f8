package app.ui;

/**
 * A challenge prefetch in flight: the base it is for, the prefetcher's clock when it started and
 * the FutureTask that yields the solved proof.
 */
public final class PendingFetch {
    public final Object base;
    public final long startedAt;
    public final Object task;

    public PendingFetch(Object base, long startedAt, Object task) {
        this.base = base;
        this.startedAt = startedAt;
        this.task = task;
    }
}
