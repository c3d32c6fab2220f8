/*
 * Picks and rotates among API server URLs and builds candidate server lists for a URL. serversFor
 * merges signed-cache entries, locally stored entries and the URL's origins when given the primary
 * service URL, and rotateServer moves activeUrl to the next entry of servers under the instance
 * lock. The two static executors are shared by every instance.
 */
package app.ui;

import kotlin.collections.ArraysKt;
import kotlin.collections.EmptyList;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class ApiClient {
    public static final ExecutorService CACHED_EXECUTOR;
    public static final ScheduledThreadPoolExecutor SCHEDULER;
    public String activeUrl;
    public final Function0 clock;
    public final TimingConfig timing;
    public final List emptyServers;
    public long lastSwitchTime;
    public final SignedFileCache signedCache;
    public List servers;
    public final LocalFileStore fileStore;
    public LazyResult pendingProbe;

    static {
        // A cached pool creates threads on demand and reuses idle ones.
        ExecutorService threadPool = Executors.newCachedThreadPool(new NamedThreadFactory(0));
        Intrinsics.checkNotNullExpressionValue(threadPool, "newCachedThreadPool(...)");
        CACHED_EXECUTOR = threadPool;
        // With a single core thread, scheduled tasks run one at a time.
        ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(1));
        // Cancelled tasks leave the queue at once instead of staying until their delay runs out.
        scheduledThreadPoolExecutor.setRemoveOnCancelPolicy(true);
        SCHEDULER = scheduledThreadPoolExecutor;
    }

    public ApiClient(LocalFileStore localFileStore, SignedFileCache signedFileCache) {
        this.fileStore = localFileStore;
        this.emptyServers = EmptyList.INSTANCE;
        this.signedCache = signedFileCache;
        this.timing = new TimingConfig();
        this.clock = new InfoProvider(0);
        // rotateServer walks this list in order.
        this.servers = ArraysKt.toList(new String[]{"https://203.0.113.10/v1", "https://203.0.113.20:8443/v1"});
    }

    public final List serversFor(String url) {
        // Only the normalized primary service URL gets the merged list: signed cache first, then
        // the local store, then originsFor(url).
        if (url.equals(EndpointHelper.normalizeServiceUrl("https://203.0.113.10"))) {
            SignedFileCache signedFileCache = this.signedCache;
            List<String> validEntries;
            if (signedFileCache != null) {
                validEntries = signedFileCache.getEntries();
            } else {
                validEntries = null;
            }
            // A null cache, a null store or a null result from either counts as an empty list, so
            // the merge never sees null.
            List list = EmptyList.INSTANCE;
            if (validEntries == null) {
                validEntries = list;
            }
            LocalFileStore localFileStore = this.fileStore;
            List<String> loadEntries;
            if (localFileStore == null) {
                loadEntries = null;
            } else {
                loadEntries = localFileStore.loadEntries();
            }
            if (loadEntries != null) {
                list = loadEntries;
            }

            // distinct keeps the first copy of each duplicate: cache [a, b], store [b, c] and
            // origins [a, d] give [a, b, c, d].
            return CollectionsKt.distinct(CollectionsKt.plus(CollectionsKt.plus(validEntries, list), EndpointHelper.Companion.originsFor(url)));

        } else {
            List emptyServers = this.emptyServers;
            return url.equals(kotlin.collections.CollectionsKt.firstOrNull(emptyServers)) ? emptyServers : EndpointHelper.Companion.originsFor(url);

        }
    }

    /**
     * Only a caller that passes the current activeUrl rotates, and the method is synchronized, so
     * callers reporting the same URL move it one step, not once each.
     */
    public final synchronized void rotateServer(String url) {
        if (url.equals(this.activeUrl)) {
            this.lastSwitchTime = 0L;
            int next = this.servers.indexOf(url) + 1;

            // The index wraps: with two servers, index 1 gives next 2, and 2 % 2 selects entry 0.
            // An activeUrl missing from servers gives indexOf -1, so next is 0 and the first entry
            // is chosen.
            this.activeUrl = (String) this.servers.get((next < 0 ? 0 : next) % this.servers.size());

        }
    }
}
