/*
 * Keeps a rolling seven-day tally of blocked ads, malicious hits and trackers in shared
 * preferences under "protection_days". recordCounts adds new counts to today's entry through
 * updateSummary, which reads the stored string with parseDailyCounts and writes it back.
 * loadLastWeek reads the same string into seven dated pairs, and sumCounts can total them.
 * parseCounts turns a single status line into a Counts, and isBlockAdsEnabled reads the
 * ad-blocking preference.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvenia.app.ConnectionService;
import com.talvenia.app.MainActivity;

import java.time.LocalDate;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import prefs.AppPreferences;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntProgression;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import text.MatchGroups;
import text.RegexMatch;
import kotlin.text.StringsKt;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;

public final class ProtectionStats {
    public static final ProtectionStats INSTANCE = new ProtectionStats();
    /**
     * Shared zero value used as the starting point for every sum and as the fill for missing days.
     */
    public static final Counts EMPTY = new Counts(0L, 0L, 0L);
    /**
     * Each number has no leading zeros and at most twelve digits, so Long.parseLong below cannot
     * overflow.
     */
    public static final Regex STATS_PATTERN = new Regex("(?:blocked )?ads=(0|[1-9][0-9]{0,11})(?: trackers=(0|[1-9][0-9]{0,11}))? malicious=(0|[1-9][0-9]{0,11})");

    // Keeps only the days of the last week, adds the new counts to the given day and
    // serializes at most seven days back into the stored form.
    public static String updateSummary(String summary, LocalDate today, Counts counts) {
        // Entries that share a date are already merged by this call, so each day appears once
        // below.
        HashMap daily = parseDailyCounts(summary);
        AbstractMap recent = new LinkedHashMap<>();
        for (Map.Entry entry : (Set<Map.Entry>) daily.entrySet()) {
            // Days from six days ago onward survive, so today plus six earlier days make seven,
            // and an entry seven days old is dropped; dates later than today also pass this test.
            if (!((LocalDate) entry.getKey()).isBefore(today.minusDays(6L))) {
                recent.put(entry.getKey(), entry.getValue());
            }
        }
        LinkedHashMap updated = new LinkedHashMap<>(recent);
        Counts existing = (Counts) updated.get(today);
        // Adds to an existing entry for today instead of replacing it, so repeated calls
        // accumulate.
        updated.put(today, (existing == null ? EMPTY : existing).plus(counts));
        // Entries are ordered by the comparator before take(7) caps them, then each is formatted
        // and joined with ';' in the form parseDailyCounts reads back.
        return CollectionsKt.joinToString(CollectionsKt.take(CollectionsKt.sortedWith(updated.entrySet(), new SortComparator(5)), 7), ";", "", "", -1, "...", new EntryFormatter(8));
    }

    public static boolean isBlockAdsEnabled(Context context) {
        Object value = AppPreferences.getPrefs(context).getAll().get("block_ads");
        Boolean bool = value instanceof Boolean ? (Boolean) value : null;
        // A missing or non-Boolean stored value counts as enabled.
        return bool != null ? bool.booleanValue() : true;
    }

    public static Counts parseCounts(String summary) {
        if (summary != null) {
            Regex pattern = STATS_PATTERN;
            Matcher matcher = pattern.toPattern().matcher(summary);
            // matches() requires the whole string to fit the pattern, so any extra text returns
            // null, as does a null summary.
            RegexMatch match = matcher.matches() ? new RegexMatch(matcher, summary) : null;
            if (match != null) {
                // The trackers group is optional and matches as an empty string when absent.
                String trackers = (String) ((MatchGroups) match.groups()).get(2);
                long trackerCount = trackers.length() > 0 ? Long.parseLong(trackers) : 0L;
                // For "blocked ads=5 malicious=2" this yields ads 5, malicious 2, trackers 0; the
                // constructor takes ads, malicious, trackers in that order.
                return new Counts(Long.parseLong((String) ((MatchGroups) match.groups()).get(1)), Long.parseLong((String) ((MatchGroups) match.groups()).get(3)), trackerCount);
            }
        }
        return null;
    }

    // Entries are separated by ';' and hold "date ads malicious [trackers]"; malformed entries are skipped.
    public static HashMap parseDailyCounts(String summary) {
        HashMap daily = new HashMap();
        // A null summary becomes an empty string, whose single empty entry fails the field-count
        // check and leaves the map empty.
        for (String entry : (List<String>) StringsKt.split(summary != null ? summary : "", new String[]{";"}, false, 0)) {
            List fields = StringsKt.split(entry, new String[]{" "}, false, 0);
            if (fields.size() != 3 && fields.size() != 4) {
                continue;
            }
            LocalDate day;
            try {
                day = LocalDate.parse((CharSequence) fields.get(0));
            } catch (Exception e) {
                continue;
            }
            // toLongOrNull returns null for non-numeric or overflowing text, so such entries are
            // skipped, as are negative values.
            Long ads = StringsKt.toLongOrNull((String) fields.get(1));
            if (ads == null || ads.longValue() < 0L) {
                continue;
            }
            Long malicious = StringsKt.toLongOrNull((String) fields.get(2));
            if (malicious == null || malicious.longValue() < 0L) {
                continue;
            }
            long trackerCount = 0L;
            if (fields.size() == 4) {
                Long trackers = StringsKt.toLongOrNull((String) fields.get(3));
                if (trackers == null || trackers.longValue() < 0L) {
                    continue;
                }
                trackerCount = trackers.longValue();
            }
            Counts counts = (Counts) daily.get(day);
            if (counts == null) {
                counts = EMPTY;
            }
            // Entries for the same day are summed, so fields 3 1 and 2 0 4 on one date give ads 5,
            // malicious 1, trackers 4.
            daily.put(day, counts.plus(new Counts(ads.longValue(), malicious.longValue(), trackerCount)));
        }
        return daily;
    }

    public static void recordCounts(ConnectionService service, Counts counts) {
        ProtectionStats lock = INSTANCE;
        LocalDate today = LocalDate.now();
        // All-zero counts return before the lock is taken, so idle periods cause no preference
        // writes.
        if (counts.ads == 0L && counts.malicious == 0L && counts.trackers == 0L) {
            return;
        }
        // Locking on the shared INSTANCE makes the read-update-write of the stored string atomic
        // across threads, so concurrent calls keep each other's counts; commit writes
        // synchronously before the lock is released.
        synchronized (lock) {
            SharedPreferences preferences = AppPreferences.getPrefs(service);
            preferences.edit().putString("protection_days", updateSummary(preferences.getString("protection_days", null), today, counts))
                    .commit();
        }
    }

    /**
     * Expects Pair entries whose second is a Counts, as produced by loadLastWeek.
     */
    public static Counts sumCounts(ArrayList entries) {
        Counts counts = EMPTY;
        Iterator it = entries.iterator();
        while (it.hasNext()) {
            // Folding from EMPTY means an empty list yields zero counts.
            counts = counts.plus((Counts) ((Pair) it.next()).getSecond());
        }
        return counts;
    }

    // Returns the counts for each of the last seven days, oldest first, with empty counts for missing days.
    public static ArrayList loadLastWeek(MainActivity activity) {
        LocalDate today = LocalDate.now();
        HashMap daily = parseDailyCounts(AppPreferences.getPrefs(activity).getString("protection_days", null));
        // Steps 6, 5, ... 0 days back, so the list starts six days ago, ends today and holds
        // exactly seven pairs.
        IntProgression range = new IntProgression(6, 0, -1);
        ArrayList list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
        Iterator iterator = range.iterator();
        while (true) {
            IntProgressionIterator steps = (IntProgressionIterator) iterator;
            if (!steps.hasNext()) {
                return list;
            }
            LocalDate day = today.minusDays(steps.nextInt());
            Counts counts = (Counts) daily.get(day);
            if (counts == null) {
                counts = EMPTY;
            }
            list.add(new Pair(day, counts));
        }
    }
}
