/*
 * Collects ping samples for the current server in one-minute windows and reduces each closed
 * window to one value per server. It also emits a JSON report at most once a minute. All state is
 * held in static fields; buildReport is the shown method that reads and clears them, and it does
 * so while holding the instance lock.
 */
package app.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kotlin.collections.CollectionsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PingReporter {
   public static final PingReporter INSTANCE = new PingReporter();
   public static final LinkedHashMap pingsByServer = new LinkedHashMap();
   public static final ArrayList samples = new ArrayList();
   public static String currentServerId;
   public static Long lastFlush;
   public static long windowStart;

   public final synchronized JSONObject buildReport(long now) {
      try {
         Long flushed = lastFlush;
         // This throttle runs before anything else. Within 60 s of the last report it returns null
         // and leaves the window alone; for example, with a flush at 100000 and now at 159999 the
         // result is null.
         if (flushed != null && now - flushed.longValue() < 60_000L) {
            return null;
         }

         String serverId = currentServerId;
         // A window only closes while a server is set. With currentServerId null, samples keep
         // piling up across minutes.
         if (serverId != null && now - windowStart >= 60_000L) {
            // An empty window keeps the server's earlier value. For samples 30, 10, 20, 40 the
            // sorted list is 10, 20, 30, 40 and index (4 − 1) / 2 = 1 picks 20.
            if (!samples.isEmpty()) {
               // lower median of the samples collected in this window
               pingsByServer.put(serverId, CollectionsKt.sorted(samples).get((samples.size() - 1) / 2));
            }

            samples.clear();
            windowStart = now;
         }

         // When there is nothing to report, lastFlush is not updated, so the next call can report
         // as soon as a value arrives.
         if (pingsByServer.isEmpty()) {
            return null;
         }

         JSONArray reports = new JSONArray();
         Set entries = pingsByServer.entrySet();
         // Entries are ordered by SortComparator(2) and only the first ten are sent. The clear
         // below drops the rest.
         for (Map.Entry entry : (List<Map.Entry>) CollectionsKt.take(CollectionsKt.sortedWith(entries, new SortComparator(2)), 10)) {
            JSONObject report = new JSONObject().put("serverId", entry.getKey());
            reports.put(report.put("ms", ((Number)entry.getValue()).intValue()));
         }

         pingsByServer.clear();
         lastFlush = now;
         return (new JSONObject()).put("reports", reports);
      } catch (Throwable thrown) {
         // JSON put calls can throw the checked JSONException; it is rethrown unchanged without a
         // throws clause.
         throw sneakyThrow(thrown);
      }
   }

   // rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
