/*
 * Parses per-network and per-place measurement records from a JSON object into Kotlin pairs. In
 * kind 0 the argument is a network key, and each key under that network's "places" object is
 * passed to a kind-1 parser built on that object, so one instance per level handles the nesting.
 * Any other kind parses one place into its timed outcomes and latency. Missing objects give null
 * rather than an exception.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class LocationParser implements Function1 {
    /**
     * 0 parses a network entry, and any other value parses a place entry.
     */
    public final int kind;
    public final JSONObject root;

    public LocationParser(JSONObject root, int kind) { this.kind = kind; this.root = root; }

    @Override
    public final Object invoke(Object obj) {
        int kind = this.kind;
        String key = (String) obj;
        switch (kind) {
            case 0:
                JSONObject network = root.optJSONObject(key);
                // A key with no object, or a network without "places", returns null.
                if (network == null) return null;
                JSONObject places = network.optJSONObject("places");
                if (places == null) return null;
                // optLong gives 0 when "used" is missing or not a number.
                long used = network.optLong("used");
                Iterator<String> keys = places.keys();
                Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
                kotlin.sequences.Sequence placeKeys = kotlin.sequences.SequencesKt.asSequence(keys);
                LocationParser locationParser = new LocationParser(places, 1);
                kotlin.sequences.Sequence placeEntries = kotlin.sequences.SequencesKt.map(placeKeys, locationParser);
                ActionFunction actionFunction = new ActionFunction(27);
                // Place entries matched by ActionFunction(27) are dropped before the sequence is
                // collected into a map.
                Map placeMap = MapsKt.toMap(kotlin.sequences.SequencesKt.filterNot(placeEntries, actionFunction));
                NetworkUsage usage = new NetworkUsage(used, placeMap);
                return new Pair(key, usage);
            default:
                JSONObject place = root.optJSONObject(key);
                if (place == null) return null;
                JSONArray results = place.optJSONArray("results");
                // A missing "results" array counts as empty, which gives an empty outcome list
                // rather than null.
                if (results == null) results = new JSONArray();
                kotlin.ranges.IntRange until = RangesKt.until(0, results.length());
                ArrayList outcomes = new ArrayList();
                for (kotlin.ranges.IntProgressionIterator it = (kotlin.ranges.IntProgressionIterator) until.iterator(); it.hasNext();) {
                    // Each result is read as an array [time, outcome code]. Non-array entries and
                    // codes that match no Outcome are skipped.
                    JSONArray result = results.optJSONArray(it.nextInt());
                    TimedOutcome timedOutcome = null;
                    if (result != null) {
                        String outcomeName = result.optString(1);
                        kotlin.enums.EnumEntries entries = Outcome.ALL;
                        java.util.Iterator entryIterator = entries.iterator();
                        Object match;
                        // First outcome whose name equals the stored one, or null.
                        do {
                            if (!entryIterator.hasNext()) {
                                match = null;
                                break;
                            }
                            match = entryIterator.next();
                        } while (!((Outcome) match).code.equals(outcomeName));
                        Outcome outcome = (Outcome) match;
                        if (outcome != null) {
                            // A missing time reads as 0.
                            long time = result.optLong(0);
                            timedOutcome = new TimedOutcome(time, outcome);
                        }
                    }
                    if (timedOutcome != null) outcomes.add(timedOutcome);
                }
                int ms = place.optInt("ms", -1);
                // Latency is kept only within 1 to 5000 inclusive. 0, 5001 and a missing value
                // (read as -1) all become null, while 5000 stays.
                Integer latency = (1 > ms || ms >= 5001) ? null : Integer.valueOf(ms);
                Long measuredAt = null;
                // msAt is read only for a kept latency, so measuredAt is null exactly when latency
                // is.
                if (latency != null) {
                    measuredAt = Long.valueOf(place.optLong("msAt"));
                }
                PlaceResult placeResult = new PlaceResult(outcomes, latency, measuredAt);
                return new Pair(key, placeResult);
        }
    }
}
