/*
 * Collects connection counters for one day and client version and turns them into a JSON report.
 * Callers change the public counters and arrays directly or through recordDrop and recordFailure,
 * then call toJson. The connectMs and recoveries arrays get one slot per entry in EventBatcher's
 * retry and flush delay lists, plus one. The failure map holds at most ten keys and folds any
 * overflow into one catch-all key.
 */
package app.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

/**
 * Per-day connection counters for one client version, serialised to JSON with
 * every count capped at 10000.
 */
public final class ConnectionStats {
    public int gaveUp;
    public int userDisconnects;
    public long connectedMs;
    public final String day;
    public final String version;

    /** Index 0 counts user-started attempts, index 1 automatic ones. */
    public final int[] attempts = new int[2];
    /** Same indexing as {@link #attempts}. */
    public final int[] successes = new int[2];
    /**
     * The length is fixed when the object is built: with 4 retry delays there are 5 slots, and a
     * later change in the list size does not resize the array.
     */
    public final int[] connectMs = new int[EventBatcher.retryDelays.size() + 1];
    /**
     * Insertion-ordered, so toJson walks the keys in the order they were first recorded.
     */
    public final LinkedHashMap<String, Integer> failures = new LinkedHashMap<>();
    public final LinkedHashMap<String, Integer> drops = new LinkedHashMap<>();
    /**
     * Sized like connectMs, but from flushDelays.
     */
    public final int[] recoveries = new int[EventBatcher.flushDelays.size() + 1];

    public ConnectionStats(String day, String version) {
        Intrinsics.checkNotNullParameter(version, "version");
        this.day = day;
        this.version = version;
    }

    /**
     * Builds the JSON form. Bit 1 of {@code defaults} drops {@code first};
     * bit 2 leaves out the raw {@code connectedMs} value.
     */
    public static JSONObject toJson(ConnectionStats stats, Boolean first, int defaults) throws JSONException {
        // When bit 1 is set, first becomes null and no "first" key is written, even if the caller
        // passed a value; a defaults value of 3 also leaves out connectedMs.
        if ((defaults & 1) != 0) {
            first = null;
        }
        boolean includeConnectedMs = (defaults & 2) == 0;
        int[] successes = stats.successes;
        int[] attempts = stats.attempts;
        JSONObject json = new JSONObject();
        json.put("day", stats.day);
        json.put("version", stats.version);
        if (first != null) json.put("first", first.booleanValue());
        // Only the written value is capped, not the stored one: 12000 user attempts appear as
        // 10000 in the JSON, while attempts[0] stays 12000.
        json.put("attempts", new JSONObject().put("user", RangesKt.coerceAtMost(attempts[0], 10000)).put("auto", RangesKt.coerceAtMost(attempts[1], 10000)));
        json.put("successes", new JSONObject().put("user", RangesKt.coerceAtMost(successes[0], 10000)).put("auto", RangesKt.coerceAtMost(successes[1], 10000)));
        List<Integer> connectMsCapped = new ArrayList<>(stats.connectMs.length);
        for (int v : stats.connectMs) connectMsCapped.add(RangesKt.coerceAtMost(v, 10000));
        json.put("connectMs", new JSONArray(connectMsCapped));
        JSONObject failures = new JSONObject();
        for (Map.Entry<String, Integer> e : stats.failures.entrySet()) failures.put(e.getKey(), RangesKt.coerceAtMost(e.getValue().intValue(), 10000));
        json.put("failures", failures);
        JSONObject drops = new JSONObject();
        for (Map.Entry<String, Integer> e : stats.drops.entrySet()) drops.put(e.getKey(), RangesKt.coerceAtMost(e.getValue().intValue(), 10000));
        json.put("drops", drops);
        List<Integer> recoveriesCapped = new ArrayList<>(stats.recoveries.length);
        for (int v : stats.recoveries) recoveriesCapped.add(RangesKt.coerceAtMost(v, 10000));
        json.put("recoveries", new JSONArray(recoveriesCapped));
        json.put("gaveUp", RangesKt.coerceAtMost(stats.gaveUp, 10000));
        json.put("userDisconnects", RangesKt.coerceAtMost(stats.userDisconnects, 10000));
        // Whole minutes, capped at 1440, one day: 90,000 ms gives 1, and 100,000,000 ms (1666
        // minutes) gives 1440. After the cap the value fits in an int.
        long minutes = stats.connectedMs / 60000L;
        json.put("connectedMinutes", (int) (minutes > 1440L ? 1440L : minutes));
        // When included, connectedMs is written raw, with neither the minute conversion nor any
        // cap.
        if (includeConnectedMs) json.put("connectedMs", stats.connectedMs);
        return json;
    }

    /** Counts one connected-state drop under the category's key. */
    public final void recordDrop(ErrorCategory category) {
        String key = category.key();
        String lookupKey = category.key();
        LinkedHashMap<String, Integer> drops = this.drops;
        // A missing key counts from 0, so the first drop of a category stores 1.
        Integer count = drops.get(lookupKey);
        int newCount;
        if (count != null) {
            newCount = count;
        } else {
            newCount = 0;
        }
        newCount++;
        drops.put(key, newCount);
    }

    /**
     * Counts one connect failure. At most 10 keys are kept, one slot being held
     * for "other:other", where new keys go once the map is full.
     */
    public final void recordFailure(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        LinkedHashMap<String, Integer> failures = this.failures;
        // The limit is 9 while "other:other" is absent, which keeps a slot for it, and 10 once it
        // exists. For example, with 9 distinct keys and no catch-all, a tenth new key is counted
        // as "other:other", making 10 keys, and every later new key also goes there.
        int limit = 10 - (!failures.containsKey("other:other") ? 1 : 0);
        // A key already in the map is always counted under its own name, even when the map is
        // full.
        if (!failures.containsKey(key) && failures.size() >= limit) {
            key = "other:other";
        }
        Integer count = failures.get(key);
        int newCount;
        if (count != null) {
            newCount = count;
        } else {
            newCount = 0;
        }
        newCount++;
        failures.put(key, newCount);
    }
}
