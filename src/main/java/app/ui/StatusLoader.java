package app.ui;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class StatusLoader implements Callable {
    public final Context context;

    public StatusLoader(Context context) {
        this.context = context;
    }

    /**
     * Builds a ReliabilityReport snapshot from the shared reliability store. It holds the store's
     * lock for the whole read, first accruing elapsed time and trimming events, then copying the
     * newest events as JSON, today's stats, and the drop, give-up, failure and error state.
     * Several values are reported only while a tick is running (lastTickTime set) or after a
     * give-up. Ages are whole seconds, clamped at zero.
     */
    @Override
    public final Object call() throws JSONException {
        Context context = this.context;
        EventBatcher store = DeviceIdentity.getReliabilityStore(context);
        ReliabilityReport result;
        // The two updates and every read below run under the store's monitor, so the snapshot
        // reflects the updated state.
        synchronized (store) {
            store.accrueElapsedByDay();
            store.trimEvents();
            long now = SystemClock.elapsedRealtime();
            String day = EndpointHelper.formatEpochDay(System.currentTimeMillis());
            // Stats from an earlier day, or recorded under a different deviceId, are not reported;
            // a new ConnectionStats for today is used, and store.today is left untouched.
            ConnectionStats stats = store.today.day.equals(day) && Intrinsics.areEqual(store.today.version, store.deviceId) ? store.today : new ConnectionStats(day, store.deviceId);
            boolean ticking = store.lastTickTime != null;
            // Only the newest 60 events are included; a shorter list is included whole.
            Iterable recentEvents = CollectionsKt.takeLast(store.events, 60);
            ArrayList eventList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(recentEvents, 10));
            for (ConnectionEvent connectionEvent : (Iterable<ConnectionEvent>) recentEvents) {
                eventList.add(connectionEvent.toJson());
            }
            JSONObject statsJson = ConnectionStats.toJson(stats, null, 3);
            boolean gaveUp = store.giveUpTime != null;
            // Seconds since the drop, only while a tick is running.
            Number dropTime = store.dropTime;
            Long dropAgeSeconds;
            if (dropTime != null) {
                if (!ticking) {
                    dropTime = null;
                }
                if (dropTime != null) {
                    // Example: a drop at 10 000 ms with now at 73 500 ms gives 63 s. A drop time
                    // later than now gives 0.
                    long age = (now - dropTime.longValue()) / 1000;
                    dropAgeSeconds = age < 0L ? 0L : age;
                } else {
                    dropAgeSeconds = null;
                }
            } else {
                dropAgeSeconds = null;
            }
            String dropReason = store.dropReason;
            // Drop reason and detail are kept while ticking or after a give-up, and are null
            // otherwise.
            String reason = !ticking && store.giveUpTime == null ? null : dropReason;
            String detail = store.dropDetail;
            if (!ticking && store.giveUpTime == null) {
                detail = null;
            }
            String gaveUpKey = store.lastGaveUpKey;
            int failures = store.failureCount;
            int retries = store.retryCount;
            String lastError = store.lastError;
            // lastError is reported only while a tick is running.
            String error = ticking ? lastError : null;
            // Seconds since the last save, only while a tick is running with an error.
            Number saveTime = store.lastSaveTime;
            Long saveAgeSeconds;
            if (saveTime != null) {
                // The save age needs both a running tick and a recorded error; otherwise it is
                // null.
                if (!ticking || lastError == null) {
                    saveTime = null;
                }
                if (saveTime != null) {
                    long age = (now - saveTime.longValue()) / 1000;
                    saveAgeSeconds = age < 0L ? 0L : age;
                } else {
                    saveAgeSeconds = null;
                }
            } else {
                saveAgeSeconds = null;
            }
            result = new ReliabilityReport(eventList, statsJson, gaveUp, dropAgeSeconds, reason, detail, gaveUpKey, failures, retries, error, saveAgeSeconds);
        }
        return result;
    }
}
