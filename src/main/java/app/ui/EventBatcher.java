/*
 * Keeps each day's connection statistics in two places: unsentByDay, which buildBatch drains into
 * an upload batch, and today, a running record of the current day that forDay updates alongside
 * it. Data enters through addEvent, forDay, accrueElapsedByDay and onConnectFailed. buildBatchJson
 * is the upload path, gated by canSend, and save writes the whole state as JSON under the keys the
 * constructor reads back. While a batch is pending, buildBatchJson hands out that same batch and
 * id rather than building another. Elapsed connected time is credited only while lastTickTime is
 * set, and onConnectFailed picks its record from the connection, giveUpTime and lastTickTime
 * fields.
 */
package app.ui;

import android.os.SystemClock;

import model.Pending;
import storage.EventSink;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buffers connection events and daily statistics, persists them to a local JSON file and
 * builds upload batches of at most 8 unsent days, at most once an hour. Unsent days and
 * sent keys older than 7 days are pruned; events older than 2 days are trimmed.
 */
public final class EventBatcher {
    public static final ArrayList retryDelays = new ArrayList(Arrays.asList(1000L, 2000L, 3000L, 4000L, 6000L, 8000L, 12000L, 20000L, 30000L));
    public static final ArrayList flushDelays = new ArrayList(Arrays.asList(5000L, 15000L, 60000L, 300000L, 1800000L));
    public final EventSink sink;
    /**
     * deviceId is used as the version part of every key forDay builds and as the version of each
     * record it creates. Restored stats with a different version therefore stay as separate
     * entries in unsentByDay and are batched on their own.
     */
    public final String deviceId = EndpointHelper.versionKey();
    public final ArrayList events = new ArrayList();
    /**
     * Insertion-ordered map from a day/version composite key to the stats not yet in a batch;
     * buildBatch removes the entries it takes and may put back a sub-minute remainder under the
     * same key.
     */
    public final LinkedHashMap unsentByDay = new LinkedHashMap();
    /**
     * Separate record of the current day that forDay updates in addition to unsentByDay, so it
     * keeps growing after that day's unsent entry has moved into a batch; it is saved and
     * restored, but buildBatch does not read it.
     */
    public ConnectionStats today;
    /**
     * Keys of days already reported: buildBatch marks an entry first=false when its key is here,
     * and prune drops keys whose day part falls before the seven-day cutoff.
     */
    public final LinkedHashSet sentKeys = new LinkedHashSet();
    /**
     * Pending batch whose first is the batch id and whose second is the list of (stats, first
     * flag) pairs; prune keeps it only while at least one entry is inside the cutoff.
     */
    public Pending pendingBatch;
    /**
     * Wall-clock time of the last batch handed out by buildBatchJson; null means none yet, which
     * makes canSend return true.
     */
    public Long lastSendTime;
    public long lastWriteTime;
    public Connection connection;
    /**
     * elapsedRealtime at the last accrual; while it is null accrueElapsedByDay credits nothing,
     * and stopTimer and onConnectFailed set it back to null.
     */
    public Long lastTickTime;
    public Long giveUpTime;
    public boolean sleeping;
    public Long dropTime;
    public String dropReason;
    /**
     * Attached to the DROP event that onConnectFailed writes, then cleared with the other drop
     * fields.
     */
    public String dropDetail;
    public int retryCount;
    public int failureCount;
    public String lastGaveUpKey;
    public NetworkType state;
    public static final Set retryableSubsystems = SetsKt.setOf(new ErrorCategory[]{ErrorCategory.LEASE, ErrorCategory.HEALTH, ErrorCategory.ENGINE});
    public Long lastSaveTime;
    public boolean dirty;
    public String lastError;

    // ── Regex patterns ─────────────────────────────────────────────
    public static final kotlin.text.Regex DATE_PATTERN = new kotlin.text.Regex("\\d{4}-\\d{2}-\\d{2}");
    public static final kotlin.text.Regex VERSION_PATTERN = new kotlin.text.Regex("\\d{1,6}(\\.\\d{1,6}){0,3}");
    /**
     * A restored sent key survives only if it has a four-two-two digit day, a bar, and then one to
     * four dot-separated numbers of up to six digits each.
     */
    public static final kotlin.text.Regex SENT_KEY_PATTERN = new kotlin.text.Regex("\\d{4}-\\d{2}-\\d{2}\\|\\d{1,6}(\\.\\d{1,6}){0,3}");
    /**
     * Accepts lowercase hex only, which matches UUID.randomUUID().toString(); a restored batch
     * whose id fails this is discarded.
     */
    public static final kotlin.text.Regex UUID_PATTERN = new kotlin.text.Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    // ── Known reason codes ──
    public static final Set UNAVAILABLE_REASONS = SetsKt.setOf(new String[]{
            "GATEWAY_UNAVAILABLE", "LOCATION_UNKNOWN", "PROTOCOL_UNSUPPORTED",
            "APP_UPDATE_REQUIRED", "LINK_DEVICE", "GATEWAY_PINNED",
            "GATEWAY_NOT_ASSIGNED", "ADDRESS_POOL_EXHAUSTED", "NO_LINK_SERVERS",
            "SUBSCRIPTION_EXPIRED", "SUBSCRIPTION_EXHAUSTED", "SUBSCRIPTION_SUSPENDED",
            "SUBSCRIPTION_UNASSIGNED"});
    public static final Object NETWORK_STATES = MapsKt.mapOf(new kotlin.Pair("Waiting for a physical network", "no_network"), new kotlin.Pair("Waiting for network sign-in", "captive_portal"), new kotlin.Pair("Connection changed during verification", "changed"), new kotlin.Pair("Tunnel verification timed out", "timeout"));

    /**
     * Starts from an empty today record for the current day and then restores from the sink's
     * file. A missing file, a read error or text that is not a JSON object leaves all collections
     * empty and skips trimEvents and prune.
     */
    public EventBatcher(EventSink sink) {
        this.sink = sink;
        this.today = new ConnectionStats(EndpointHelper.formatEpochDay(System.currentTimeMillis()), deviceId);

        JSONObject json;
        try {
            File f = sink.file;
            String jsonString = f.isFile() ? FilesKt.readText(f, Charsets.UTF_8) : null;
            json = jsonString != null ? new JSONObject(jsonString) : null;
        } catch (Exception ignored) {
            json = null;
        }
        if (json != null) {
            try {
                // Restore events — validate each entry; malformed entries are dropped
                JSONArray eventsArr = json.optJSONArray("events");
                if (eventsArr != null) {
                    kotlin.ranges.IntProgressionIterator eventIter = (kotlin.ranges.IntProgressionIterator) RangesKt.until(0, eventsArr.length()).iterator();
                    while (eventIter.hasNext()) {
                        int idx = eventIter.nextInt();
                        JSONObject e = eventsArr.optJSONObject(idx);
                        // Array items that are not objects, or that parseEvent rejects, are
                        // skipped, so one bad entry does not lose the rest.
                        ConnectionEvent event = e != null ? VpnUtils.parseEvent(e) : null;
                        if (event != null) {
                            events.add(event);
                        }
                    }
                }

                // Sort restored events
                if (events.size() > 1) {
                    // Order matters here because trimEvents removes from index 0 once there are
                    // more than 100 events, so it decides which events are dropped.
                    Collections.sort(events, new SortComparator(7));
                }

                // Restore unsent daily stats — records that fail to parse are dropped
                JSONArray unsentArr = json.optJSONArray("unsent");
                if (unsentArr != null) {
                    kotlin.ranges.IntProgressionIterator unsentIter = (kotlin.ranges.IntProgressionIterator) RangesKt.until(0, unsentArr.length()).iterator();
                    while (unsentIter.hasNext()) {
                        int idx = unsentIter.nextInt();
                        JSONObject e = unsentArr.optJSONObject(idx);
                        if (e != null) {
                            ConnectionStats s = VpnUtils.parseDailyStats(e);
                            if (s != null) {
                                // Each record is keyed by its own day and version, so a later
                                // record with the same pair overwrites an earlier one.
                                unsentByDay.put(EndpointHelper.compositeKey(s.day, s.version), s);
                            }
                        }
                    }
                }

                // A restored today may belong to an earlier day; forDay replaces it with a fresh
                // record the first time it is called for the current day.
                JSONObject todayObj = json.optJSONObject("today");
                if (todayObj != null) {
                    ConnectionStats parsed = VpnUtils.parseDailyStats(todayObj);
                    if (parsed != null) today = parsed;
                }

                // Restore sent keys — only valid date|version pairs
                JSONArray sentArr = json.optJSONArray("sent");
                if (sentArr != null) {
                    kotlin.ranges.IntProgressionIterator sentIter = (kotlin.ranges.IntProgressionIterator) RangesKt.until(0, sentArr.length()).iterator();
                    while (sentIter.hasNext()) {
                        int idx = sentIter.nextInt();
                        String key = sentArr.optString(idx);
                        kotlin.text.Regex dp = SENT_KEY_PATTERN;
                        Intrinsics.checkNotNull(key);
                        if (dp.matches(key)) sentKeys.add(key);
                    }
                }

                JSONObject batchObj = json.optJSONObject("batch");
                if (batchObj != null) {
                    String id = batchObj.optString("id");
                    kotlin.text.Regex up = UUID_PATTERN;
                    Intrinsics.checkNotNull(id);
                    // An id that is not a lowercase UUID discards the whole stored batch,
                    // including its entries.
                    if (up.matches(id)) {
                        JSONArray entriesArr = batchObj.optJSONArray("entries");
                        List entries = null;
                        if (entriesArr != null) {
                            ArrayList parsedEntries = new ArrayList();
                            entries = parsedEntries;
                            kotlin.ranges.IntProgressionIterator entryIter = (kotlin.ranges.IntProgressionIterator) RangesKt.until(0, entriesArr.length()).iterator();
                            while (entryIter.hasNext()) {
                                JSONObject e = entriesArr.optJSONObject(entryIter.nextInt());
                                ConnectionStats stats;
                                if (e != null && (stats = VpnUtils.parseDailyStats(e)) != null) {
                                    // A missing "first" flag reads as false through optBoolean.
                                    parsedEntries.add(new kotlin.Pair(stats, Boolean.valueOf(e.optBoolean("first"))));
                                }
                            }
                        }
                        if (entries == null) {
                            entries = CollectionsKt.emptyList();
                        }
                        if (!entries.isEmpty()) {
                            // A stored batch with no parseable entries is not restored, and a
                            // longer one is cut to its first 8 entries.
                            pendingBatch = new Pending(id, CollectionsKt.take(entries, 8), 5);
                        }
                    }
                }

                // The has() check leaves an absent value as null rather than 0, so canSend still
                // treats the state as never sent.
                if (json.has("lastSend")) lastSendTime = json.optLong("lastSend");
            } catch (Exception ignored) {
                // Persisted data is corrupt — wipe everything and start fresh
                events.clear();
                unsentByDay.clear();
                sentKeys.clear();
                pendingBatch = null;
                lastSendTime = null;
                today = new ConnectionStats(EndpointHelper.formatEpochDay(System.currentTimeMillis()), deviceId);
            }
            // These run after either outcome, so restored events older than two days and days
            // before the cutoff are dropped before first use.
            trimEvents();
            prune();
        }
    }

    /**
     * Resolves the current day at call time, so forDay also applies the action to today.
     */
    public static void withToday(EventBatcher batcher, kotlin.jvm.functions.Function1 action) {
        batcher.forDay(EndpointHelper.formatEpochDay(System.currentTimeMillis()), action);
    }

    /**
     * Trimming after each add keeps the list within two days and 100 entries.
     */
    public final void addEvent(ConnectionEvent event) {
        events.add(event);
        trimEvents();
    }

    /**
     * Looks up or creates the unsent record for day under deviceId and applies action to it; when
     * day is the current day, the same action runs a second time on today. For example, an action
     * that adds one attempt, called for the current day, raises both the unsent record and today
     * by one. The action must therefore work on two separate records.
     */
    public final void forDay(String day, kotlin.jvm.functions.Function1 action) {
        String key = EndpointHelper.compositeKey(day, deviceId);
        ConnectionStats stats = (ConnectionStats) unsentByDay.get(key);
        if (stats == null) {
            stats = new ConnectionStats(day, deviceId);
            unsentByDay.put(key, stats);
        }
        action.invoke(stats);
        // Past days, such as an earlier slice in accrueElapsedByDay, change only unsentByDay.
        if (!day.equals(EndpointHelper.formatEpochDay(System.currentTimeMillis()))) {
            return;
        }
        // Replace today's stats when the day or the version changed
        if (!today.day.equals(day) || !Intrinsics.areEqual(today.version, deviceId)) {
            // The replacement starts empty, so counts in the old today are lost from the running
            // record but remain in any unsent entries.
            today = new ConnectionStats(day, deviceId);
        }
        action.invoke(today);
    }

    /**
     * Credits the time since the last tick to the days it fell on. The duration comes from the
     * monotonic clock, so wall-clock changes cannot inflate it; the wall clock only places the
     * interval on calendar days.
     */
    public final void accrueElapsedByDay() {
        Long last = lastTickTime;
        if (last == null) return;
        long lastValue = last.longValue();
        long now = SystemClock.elapsedRealtime();
        long wallNow = System.currentTimeMillis();
        // lastTickTime moves to now before crediting, so the next call measures only what has
        // passed since this one.
        lastTickTime = Long.valueOf(now);
        long delta = now - lastValue;
        // A negative delta would mean the monotonic clock went backwards; clamping it to 0 makes
        // the loop below run zero times.
        if (delta < 0) delta = 0;
        long remaining = wallNow - delta;

        // Split the elapsed time at UTC day boundaries and credit each slice to its day
        while (remaining < wallNow) {
            // Example: if now is 1000 ms after a day boundary and delta is 5000, remaining starts
            // 4000 ms before that boundary. The first slice credits 4000 ms to the earlier day,
            // the second credits 1000 ms to the new day, and then remaining equals wallNow.
            long boundary = (Math.floorDiv(remaining, 86400000L) + 1L) * 86400000L;
            long sliceEnd = Math.min(wallNow, boundary);
            long ms = sliceEnd - remaining;
            String sliceDay = EndpointHelper.formatEpochDay(remaining);
            forDay(sliceDay, new StatsAccrual(ms, 1));
            remaining += ms;
        }
    }

    /**
     * Returns the upload body, or null when canSend refuses or there is nothing to send. Accrual
     * and pruning run first, so elapsed time and the seven-day cutoff are reflected before a batch
     * is built.
     */
    public final synchronized JSONObject buildBatchJson() throws JSONException {
        if (!canSend()) return null;

        accrueElapsedByDay();
        prune();
        if (pendingBatch == null) buildBatch();
        Pending batch = pendingBatch;
        // With no batch the state is saved but lastSendTime is unchanged, so the next call can try
        // again without waiting an hour.
        if (batch == null) { save(); return null; }

        // The send time is recorded and saved before the body is returned, so the one-hour
        // throttle holds across a restart even if the upload never happens.
        lastSendTime = Long.valueOf(System.currentTimeMillis());
        save();

        // buildBatchJson does not clear the pending batch, so later calls resend the same id and
        // entries while it remains.
        List entries = (List) batch.second;
        ArrayList entryJson = new ArrayList(CollectionsKt.collectionSizeOrDefault(entries, 10));
        for (kotlin.Pair entry : (Iterable<kotlin.Pair>) entries) {
            entryJson.add(ConnectionStats.toJson((ConnectionStats) entry.getFirst(), (Boolean) entry.getSecond(), 2));
        }
        return new JSONObject()
                .put("batch", (String) batch.first)
                .put("platform", "android")
                .put("entries", new JSONArray(entryJson));
    }

    /**
     * Credits time up to now, then stops further accrual; it also clears dropTime.
     */
    public final void stopTimer() {
        accrueElapsedByDay();
        lastTickTime = null;
        dropTime = null;
    }

    /**
     * Remove unsent entries, pending batch entries and sent keys older than 7 days.
     */
    public final void prune() {
        // 604800000 ms is seven days. Comparing day strings with compareTo relies on them sorting
        // like dates, as zero-padded year-month-day strings do.
        String cutoffUnsent = EndpointHelper.formatEpochDay(System.currentTimeMillis() - 604800000L);
        Iterator statsIter = unsentByDay.values().iterator();
        while (statsIter.hasNext()) {
            ConnectionStats stats = (ConnectionStats) statsIter.next();
            if (stats.day.compareTo(cutoffUnsent) < 0) {
                statsIter.remove();
            }
        }
        Pending p = pendingBatch;
        Pending kept = null;
        if (p != null) {
            ArrayList recent = new ArrayList();
            for (Object entry : (List) p.second) {
                // Entries on or after the cutoff day are kept; the rest leave the batch.
                if (((ConnectionStats) ((kotlin.Pair) entry).getFirst()).day.compareTo(cutoffUnsent) >= 0) {
                    recent.add(entry);
                }
            }
            if (!recent.isEmpty()) {
                // The trimmed batch keeps its original id.
                kept = new Pending((String) p.first, recent, 5);
            }
        }
        pendingBatch = kept;
        Iterator keyIter = sentKeys.iterator();
        while (keyIter.hasNext()) {
            String key = (String) keyIter.next();
            // Sent keys are "day|version"; compare the day part
            int bar = key.indexOf('|', 0);
            // A key without a bar is compared whole.
            String day = bar != -1 ? key.substring(0, bar) : key;
            if (day.compareTo(cutoffUnsent) < 0) {
                keyIter.remove();
            }
        }
    }

    /**
     * Records a failed attempt for the current connection state and resets that state.
     */
    public final synchronized void onConnectFailed(Pending attempt, ErrorCategory subsystem, String errorMessage, String detail) {
        // Checks state in order. An active connection gives a CONNECT_FAIL event; otherwise a set
        // giveUpTime gives GAVE_UP; otherwise a running timer gives DROP followed by GAVE_UP. With
        // none of these it returns without changing or saving anything. Each recording branch also
        // updates today's stats through withToday.
        Connection conn = connection;
        if (conn != null) {
            long elapsed = SystemClock.elapsedRealtime() - conn.startedAt;
            // Duration since conn.startedAt, measured against elapsedRealtime and clamped at 0.
            long durationMs = elapsed >= 0 ? elapsed : 0L;
            // The message and detail pass through LogSanitizer before they are stored.
            addEvent(new ConnectionEvent(System.currentTimeMillis(), SessionEventType.CONNECT_FAIL, conn.trigger, (ActionType) attempt.first, (String) attempt.second, null, Long.valueOf(durationMs), LogSanitizer.sanitize(errorMessage), LogSanitizer.sanitize(detail), null, 544));
            withToday(this, new UiCallback(conn, attempt, 10));
        } else if (giveUpTime != null) {
            addEvent(new ConnectionEvent(System.currentTimeMillis(), SessionEventType.GAVE_UP, null, null, (String) attempt.second, null, null, null, null, null, 1004));
            withToday(this, new ActionFunction(16));
        } else if (lastTickTime != null) {
            // stopTimer runs first so that time up to the drop is credited before lastTickTime is
            // cleared.
            stopTimer();
            // dropDetail is read here because the reset below sets it to null.
            addEvent(new ConnectionEvent(System.currentTimeMillis(), SessionEventType.DROP, null, null, null, subsystem, null, null, dropDetail, null, 732));
            addEvent(new ConnectionEvent(System.currentTimeMillis(), SessionEventType.GAVE_UP, null, null, (String) attempt.second, null, null, null, null, null, 1004));
            withToday(this, new DropRecorder(subsystem, 1));
        } else {
            return;
        }
        // All three recording branches reach this point, so attempt.second is kept as
        // lastGaveUpKey before the connection and drop state is reset and saved.
        lastGaveUpKey = (String) attempt.second;
        connection = null;
        giveUpTime = null;
        lastTickTime = null;
        dropTime = null;
        dropReason = null;
        dropDetail = null;
        save();
    }

    /**
     * Picks up to 8 unsent days, ordered by SortComparator(6), removes them from unsentByDay and
     * stores them as a new pending batch with a fresh UUID. It does nothing when no day qualifies.
     */
    public final void buildBatch() {
        ArrayList candidates = new ArrayList();
        for (Object value : unsentByDay.values()) {
            ConnectionStats stats = (ConnectionStats) value;
            // A day with every counter at zero is still sent if it holds at least one whole minute
            // of connectedMs; otherwise it is skipped but left in unsentByDay.
            if (ArraysKt.sum(stats.attempts) == 0 && ArraysKt.sum(stats.successes) == 0 && ArraysKt.sum(stats.connectMs) == 0
                    && stats.failures.isEmpty() && stats.drops.isEmpty() && ArraysKt.sum(stats.recoveries) == 0
                    && stats.gaveUp == 0 && stats.userDisconnects == 0) {
                long minutes = stats.connectedMs / 60000L;
                // The 1440-minute cap does not affect the zero test; 59999 ms still gives 0 and
                // the day is skipped.
                if (minutes > 1440L) {
                    minutes = 1440L;
                }
                // Skip days with nothing to report
                if ((int) minutes == 0) {
                    continue;
                }
            }
            candidates.add(stats);
        }
        List oldest = CollectionsKt.take(CollectionsKt.sortedWith(candidates, new SortComparator(6)), 8);
        if (oldest.isEmpty()) return;

        String batchId = UUID.randomUUID().toString();
        ArrayList entries = new ArrayList(CollectionsKt.collectionSizeOrDefault(oldest, 10));
        for (ConnectionStats day : (List<ConnectionStats>) oldest) {
            String version = day.version;
            String key = EndpointHelper.compositeKey(day.day, version);
            // The entry is removed before any remainder is put back, so the map ends up holding
            // only the held-back part under this key.
            unsentByDay.remove(key);
            // Hold back the sub-minute remainder of connectedMs for a later batch
            long remainingMs = day.connectedMs;
            // Example: a connectedMs of 125000 is sent as 120000, and a new record holding 5000 ms
            // goes back under the same key for a later batch.
            long heldMs = remainingMs % 60000L;
            day.connectedMs = remainingMs - heldMs;
            if (heldMs > 0L) {
                ConnectionStats debt = new ConnectionStats(day.day, version);
                debt.connectedMs = heldMs;
                unsentByDay.put(key, debt);
            }
            // "first" is false when this day's key was already sent
            Boolean first = Boolean.valueOf(!sentKeys.contains(key));
            entries.add(new kotlin.Pair(day, first));
        }
        pendingBatch = new Pending(batchId, entries, 5);
    }

    public final void trimEvents() {
        // 172800000 ms is two days; events stamped before then are removed first.
        long cutoff = System.currentTimeMillis() - 172800000L;
        Iterator iterator = events.iterator();
        while (iterator.hasNext()) {
            if (((ConnectionEvent) iterator.next()).timestampMs < cutoff) {
                iterator.remove();
            }
        }
        // The count is then cut to 100 by removing from the front, so list order decides which
        // events go.
        while (events.size() > 100) {
            events.remove(0);
        }
    }

    /**
     * Serializes all persisted state into one object and hands the text to the sink. lastWriteTime
     * is set first, so it advances even when serialization or the sink fails.
     */
    public final void save() {
        try {
            lastWriteTime = System.currentTimeMillis();
            ArrayList eventJson = new ArrayList(CollectionsKt.collectionSizeOrDefault(events, 10));
            for (int index = 0; index < events.size(); index++) {
                eventJson.add(((ConnectionEvent) events.get(index)).toJson());
            }
            ArrayList unsentJson = new ArrayList(CollectionsKt.collectionSizeOrDefault(unsentByDay.values(), 10));
            for (Object stats : unsentByDay.values()) {
                unsentJson.add(ConnectionStats.toJson((ConnectionStats) stats, null, 1));
            }
            // Uses the same key names the constructor reads back: events, unsent, today, sent,
            // and, below, batch and lastSend.
            JSONObject json = new JSONObject().put("v", 1).put("events", new JSONArray(eventJson)).put("unsent", new JSONArray(unsentJson)).put("today", ConnectionStats.toJson(today, null, 1)).put("sent", new JSONArray((java.util.Collection) sentKeys));
            Pending p = pendingBatch;
            if (p != null) {
                JSONObject batchJson = new JSONObject().put("id", (String) p.first);
                List entries = (List) p.second;
                ArrayList entryJson = new ArrayList(CollectionsKt.collectionSizeOrDefault(entries, 10));
                for (kotlin.Pair entry : (Iterable<kotlin.Pair>) entries) {
                    entryJson.add(ConnectionStats.toJson((ConnectionStats) entry.getFirst(), (Boolean) entry.getSecond(), 2));
                }
                json.put("batch", batchJson.put("entries", new JSONArray(entryJson)));
            }
            Long ls = lastSendTime;
            if (ls != null) json.put("lastSend", ls.longValue());
            // Sink failures are swallowed, so a failed write leaves only the in-memory state; JSON
            // errors are rethrown unchecked below.
            try { sink.send(json.toString()); } catch (Exception ignored) {}
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public final synchronized boolean canSend() {
        Long lastSend = lastSendTime;
        if (lastSend == null) {
            return true;
        }
        long ls = lastSend.longValue();
        long now = System.currentTimeMillis();
        // Example: a send at time T blocks further sends until T plus 3600000 ms. A clock set back
        // before T allows sending at once instead of blocking for the gap.
        return now < ls || now - ls >= 3600000;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original exception propagates unchanged; the throw at the
        // call site only marks that branch as ending.
        throw (T) thrown;
    }
}
