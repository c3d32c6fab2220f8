/*
 * Delivers one location's latency probe result to MainActivity and, when it is the last
 * outstanding probe of a round, finishes the round. All tasks of a round share the same latencies
 * map and pendingCount counter. A result counts only while the activity is alive, its sign-in
 * generation is unchanged and the connection still matches. The finishing task clears the probing
 * state, may schedule another round, reports in-range pings, saves the latency table and history
 * for the current network, and may switch the selection to the automatic pick.
 */
package app.ui;

import android.content.SharedPreferences;
import android.os.SystemClock;

import com.talvenia.app.ConnectionService;
import com.talvenia.app.MainActivity;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocationProbeTask implements Runnable {
    public final MainActivity activity;
    /**
     * Compared with activity.signInGeneration, and a mismatch marks the result stale.
     */
    public final int requestId;
    public final Round location;
    /**
     * Maps location id to latency. It is shared by all tasks of one round and read in full by the
     * task that finishes it.
     */
    public final HashMap latencies;
    public final String locationId;
    /**
     * Probe result for locationId. It may be null and is then stored like any other value.
     */
    public final Integer latency;
    /**
     * Count of outstanding probes in the round. The task that brings it to zero runs the
     * completion block.
     */
    public final AtomicInteger pendingCount;
    public final boolean scheduleRestart;
    /**
     * Maps location id to server name, used to label pings for the report.
     */
    public final Map names;
    public final String networkId;
    public final String bootId;

    public LocationProbeTask(MainActivity activity, int requestId, Round location, HashMap latencies, String locationId, Integer latency, AtomicInteger pendingCount, boolean scheduleRestart, Map names, String networkId, String bootId) { this.activity = activity; this.requestId = requestId; this.location = location; this.latencies = latencies; this.locationId = locationId; this.latency = latency; this.pendingCount = pendingCount; this.scheduleRestart = scheduleRestart; this.names = names; this.networkId = networkId; this.bootId = bootId; }

    @Override
    public final void run() {
        try {
            MainActivity activity = this.activity;
            int requestId = this.requestId;
            Round location = this.location;
            HashMap latencies = this.latencies;
            String locationId = this.locationId;
            Integer latency = this.latency;
            AtomicInteger pendingCount = this.pendingCount;
            boolean scheduleRestart = this.scheduleRestart;
            Map names = this.names;
            String networkId = this.networkId;
            String bootId = this.bootId;
            // The result is applied only while the activity is alive, requestId still equals
            // signInGeneration, and matchesConnection accepts this location, network and boot id;
            // otherwise it is treated as stale.
            if (!activity.isFinishing() && !activity.isDestroyed() && requestId == activity.signInGeneration && MainActivity.matchesConnection(activity, location, networkId, bootId)) {
                // HashMap accepts a null latency, so locationId still gets an entry.
                latencies.put(locationId, latency);
                common.Notice latencyStore = activity.latencies;
                Intrinsics.checkNotNull(locationId);
                // elapsedRealtime counts milliseconds since boot, including sleep, so the stored
                // time ignores wall-clock changes.
                long measuredAt = SystemClock.elapsedRealtime();
                // latencyStore.first holds latencies and latencyStore.second the time each one was
                // measured, both keyed by location id.
                latencyStore.getClass();
                ((HashMap) latencyStore.first).put(locationId, latency);
                ((HashMap) latencyStore.second).put(locationId, Long.valueOf(measuredAt));
                activity.seenIds.remove(locationId);
                // Every row now showing this location is redrawn with the value from
                // getLatencyFor, and a location with no rows skips this step.
                List list = (List) activity.latencyRows.get(locationId);
                if (list != null) {
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        activity.updateLatencyRow((ProbeRow) it.next(), activity.getLatencyFor(locationId), true);
                    }
                }
                activity.refreshLatencyLabels();
                // decrementAndGet returns the new count. With three probes, only the task that
                // takes it from 1 to 0 runs this block, whatever order they finish in.
                if (pendingCount.decrementAndGet() == 0) {
                    activity.probing = false;
                    activity.probeTasks.clear();
                    if (scheduleRestart) {
                        activity.reprobeScheduledAt = SystemClock.elapsedRealtime();
                        // After a 5000 ms (5 s) delay, MainActivityTask with code 5 runs;
                        // reprobeScheduledAt records when it was scheduled.
                        activity.mainHandler.postDelayed(new MainActivityTask(activity, 5), 5000L);
                    }
                    activity.updateConnectButton();
                    // Pairs each server name with its id's latency. Ids missing from latencies
                    // pair with null, which is filtered out below.
                    int size = names.size();
                    ArrayList namedLatencies = new ArrayList(size);
                    for (Map.Entry entry : (Set<Map.Entry>) names.entrySet()) {
                        String id = (String) entry.getKey();
                        String name = (String) entry.getValue();
                        Object idLatency = latencies.get(id);
                        namedLatencies.add(new Pair(name, idLatency));
                    }
                    PendingCheck latencyCheck = new PendingCheck(activity, location, networkId, bootId, 0);
                    // Reporting runs only when PendingCheck's get returns true for this location,
                    // network and boot id. The same check object goes with the report to UiTask.
                    if (((Boolean) latencyCheck.get()).booleanValue()) {
                        // pingsByServer is written while holding the PingReporter instance lock.
                        // Blank names and readings outside 1 to 5000 are skipped, so 0 or 6000
                        // never reach it.
                        synchronized (PingReporter.INSTANCE) {
                            Iterator pairIterator = namedLatencies.iterator();
                            while (pairIterator.hasNext()) {
                                Pair pair = (Pair) pairIterator.next();
                                String serverName = (String) pair.getFirst();
                                Integer reading = (Integer) pair.getSecond();
                                if (!StringsKt.isBlank(serverName) && reading != null && new kotlin.ranges.IntRange(1, 5000).contains(reading)) {
                                    PingReporter.pingsByServer.put(serverName, reading);
                                }
                            }
                        }
                        if (activity.signedIn) {
                            // Only while signed in is a report built and sent; a null report
                            // sends nothing.
                            JSONObject report = PingReporter.INSTANCE.buildReport(SystemClock.elapsedRealtime());
                            if (report != null) {
                                // The report is handed to backgroundExecutor inside UiTask instead
                                // of being sent here.
                                activity.backgroundExecutor.execute(new UiTask(latencyCheck, activity, report, 0));
                            }
                        }
                    }
                    NetworkPath path = location.path;
                    Intrinsics.checkNotNullParameter(path, "path");
                    // The table is only stored when it was measured on the network that is still current.
                    if (Intrinsics.areEqual(EndpointHelper.currentNetworkId(activity), path)) {
                        // The old "location_latencies" key is removed and the new record is
                        // written through one editor, so both changes apply together. apply writes
                        // to disk asynchronously.
                        SharedPreferences.Editor editor = EndpointHelper.prefsInstance.getPrefs(activity).edit().remove("location_latencies");
                        long now = SystemClock.elapsedRealtime();
                        // The record holds version 1, the path's network and boot, and the
                        // elapsedRealtime it was saved at; values are added below.
                        JSONObject record = new JSONObject().put("version", 1).put("network", path.network).put("boot", path.boot).put("at", now);
                        JSONObject values = new JSONObject();
                        for (Map.Entry entry2 : (Set<Map.Entry>) latencies.entrySet()) {
                            String key = (String) entry2.getKey();
                            Integer reading = (Integer) entry2.getValue();
                            // Null readings are left out, so latencies {a=120, b=null} save values
                            // {"a":120}.
                            if (reading != null) {
                                values.put(key, reading.intValue());
                            }
                        }
                        String valuesText = values.toString();
                        Intrinsics.checkNotNullExpressionValue(valuesText, "toString(...)");
                        String recordText = record.put("values", new JSONObject(valuesText)).toString();
                        Intrinsics.checkNotNullExpressionValue(recordText, "toString(...)");
                        editor.putString("physical_location_latencies_v1", recordText).apply();
                    }
                    // History is updated through UiCallback only for a non-blank current network
                    // key.
                    if (Intrinsics.areEqual(EndpointHelper.currentNetworkId(activity), location.path)) {
                        EndpointHelper storage = EndpointHelper.storageInstance;
                        MainActivity mainActivity = activity;
                        String currentKey = NetworkIdentity.INSTANCE.currentKey(mainActivity);
                        Intrinsics.checkNotNullParameter(currentKey, "key");
                        if (!StringsKt.isBlank(currentKey)) {
                            storage.updateHistory(mainActivity, new UiCallback(currentKey, latencies, 5));
                        }
                    }
                    // Auto-selection needs the app signed in, suggestionDismissed == 0, no chosen
                    // location and a status of exactly "disconnected".
                    if (activity.signedIn && activity.suggestionDismissed == 0) {
                        // A stored user choice takes priority, so nothing is auto-selected.
                        // Returning ends run, since this is its last step.
                        if (activity.loadChosenLocation() != null) {
                            return;
                        }
                        if (!ConnectionService.state.equals("disconnected")) {
                            return;
                        }
                        // Only the locations returned by filterVlessRealityLocations are
                        // considered, and a null pick leaves the selection unchanged.
                        String best = activity.autoLocation(activity.filterVlessRealityLocations());
                        if (best == null) {
                            return;
                        }
                        // Nothing to do when the automatic pick already matches the current selection.
                        if (best.equals(activity.selectedLocation)) {
                            best = null;
                        }
                        // buildScreen runs only when the selection actually changes.
                        if (best != null) {
                            activity.selectedLocation = best;
                            activity.buildScreen();
                        }
                    }
                }
            } else {
                // For a stale result, pending work is cancelled only if connectionHolder still
                // matches this location and path. The location cache is refreshed only for a live
                // activity.
                if (activity.connectionHolder.matches(location, location.path)) activity.cancelPendingWork();
                if (!activity.isFinishing() && !activity.isDestroyed()) MainActivity.refreshLocationCache(activity, null, null, 7);
            }
        } catch (JSONException e) {
            // JSONException from the put calls is rethrown unchecked, because run cannot declare
            // it.
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
