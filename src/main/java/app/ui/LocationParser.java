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

/**
 * kind 0 maps a network key to (key, NetworkUsage); any other kind maps a place key to (key,
 * PlaceResult).
 */
public final class LocationParser implements Function1 {
    public final int kind;
    public final JSONObject root;

    public LocationParser(JSONObject root, int kind) { this.kind = kind; this.root = root; }

    @Override
    public final Object invoke(Object obj) {
        int kind = this.kind;
        String str = (String) obj;
        switch (kind) {
            case 0:
                JSONObject optJSONObject = root.optJSONObject(str);
                // A missing or non-object entry yields null instead of throwing.
                if (optJSONObject == null) return null;
                JSONObject optJSONObject2 = optJSONObject.optJSONObject("places");
                if (optJSONObject2 == null) return null;
                // An absent "used" reads as 0.
                long optLong = optJSONObject.optLong("used");
                Iterator<String> keys = optJSONObject2.keys();
                Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
                kotlin.sequences.Sequence asSequence = kotlin.sequences.SequencesKt.asSequence(keys);
                LocationParser locationParser = new LocationParser(optJSONObject2, 1);
                kotlin.sequences.Sequence mappedSequence = kotlin.sequences.SequencesKt.map(asSequence, locationParser);
                ActionFunction actionFunction = new ActionFunction(27);
                Map placeMap = MapsKt.toMap(kotlin.sequences.SequencesKt.filterNot(mappedSequence, actionFunction));
                NetworkUsage usage = new NetworkUsage(optLong, placeMap);
                return new Pair(str, usage);
            default:
                JSONObject optJSONObject3 = root.optJSONObject(str);
                if (optJSONObject3 == null) return null;
                JSONArray optJSONArray = optJSONObject3.optJSONArray("results");
                // An absent "results" is treated as empty.
                if (optJSONArray == null) optJSONArray = new JSONArray();
                kotlin.ranges.IntRange until = RangesKt.until(0, optJSONArray.length());
                ArrayList arrayList = new ArrayList();
                for (kotlin.ranges.IntProgressionIterator it = (kotlin.ranges.IntProgressionIterator) until.iterator(); it.hasNext();) {
                    JSONArray optJSONArray2 = optJSONArray.optJSONArray(it.nextInt());
                    TimedOutcome timedOutcome = null;
                    if (optJSONArray2 != null) {
                        // Each result is [time, outcomeName]. Non-array entries and names matching
                        // no Outcome are dropped.
                        String optString = optJSONArray2.optString(1);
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
                        } while (!((Outcome) match).code.equals(optString));
                        Outcome outcome = (Outcome) match;
                        if (outcome != null) {
                            long optLong2 = optJSONArray2.optLong(0);
                            timedOutcome = new TimedOutcome(optLong2, outcome);
                        }
                    }
                    if (timedOutcome != null) arrayList.add(timedOutcome);
                }
                // "ms" must be 1..5000 inclusive. Missing (-1), 0 or 5001 give a null latency.
                int optInt = optJSONObject3.optInt("ms", -1);
                Integer num = (1 > optInt || optInt >= 5001) ? null : Integer.valueOf(optInt);
                Long measuredAt = null;
                if (num != null) {
                    // "msAt" is read only for a valid latency; if absent it reads as 0.
                    measuredAt = Long.valueOf(optJSONObject3.optLong("msAt"));
                }
                PlaceResult placeResult = new PlaceResult(arrayList, num, measuredAt);
                return new Pair(str, placeResult);
        }
    }
}
