package app.ui;

import java.util.concurrent.FutureTask;
import kotlin.jvm.functions.Function0;

/**
 * Prefetches the sign-in challenge proof for a service base, so the code request need not wait
 * for it. fetcher is the (base) -> proof function; clock gives elapsedRealtime. DeferredCall kind
 * 0 takes pending under this object's lock and uses it while it is under 8 minutes old.
 */
public final class ChallengePrefetcher {
    public final Object fetcher;
    public final Object clock = new InfoProvider(6);
    public Object pending;

    public ChallengePrefetcher(BridgeFunction fetcher) {
        this.fetcher = fetcher;
    }

    /** Starts a prefetch for base unless a fresh one for base is already pending. */
    public final void ensureChallenge(String base) {
        long now = ((Number) ((Function0) this.clock).invoke()).longValue();
        FutureTask task;
        synchronized (this) {
            PendingFetch current = (PendingFetch) this.pending;
            if (current != null && current.base.equals(base) && now - current.startedAt < 480000L) {
                return;
            }
            task = new FutureTask(new JsonCallTask(this, base));
            this.pending = new PendingFetch(base, now, task);
        }
        ApiClient.CACHED_EXECUTOR.execute(task);
    }
}
