/*
 * Packs many callback bodies into one Function1. kind picks the branch, first and second hold the
 * values captured at construction, and invoke's argument is the value delivered later. Branches 0
 * to 2 show a number as text, and 3, 11 and the default react to server JSON replies for an
 * account dialog and the sign-in screen. Branches 4 and 5 return a rebuilt per-network history map
 * that replaces the one passed in. Branch 6 drives the quick tile, and 7 to 10 update an
 * EventBatcher or ConnectionStats. Every other branch returns Unit.INSTANCE, and any Throwable,
 * checked ones included, leaves through rethrow.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import com.talvenia.app.MainActivity;
import com.talvenia.app.QuickTile;
import com.talvenia.app.R;

import kotlin.jvm.functions.Function1;
import common.Notice;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class UiCallback implements Function1 {
    /**
     * Any value not listed in the switch, negatives included, runs the default sign-in branch.
     */
    public final int kind;
    /**
     * The runtime types of first and second depend on kind. A mismatched pairing fails with
     * ClassCastException only when invoke runs, not at construction.
     */
    public final Object first;
    public final Object second;

    public UiCallback(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object invoke(Object value) {
        try {
            switch (this.kind) {
                case 0: {
                    TextView display = (TextView) this.first;
                    ActionHandler formatter = (ActionHandler) this.second;
                    // value must be a boxed Double. The cast to long truncates toward zero, so
                    // 42.9 shows as 42 and -0.5 as 0.
                    double percent = ((Double) value).doubleValue();
                    display.setText((CharSequence) formatter.invoke(Long.valueOf((long) percent)));
                    return Unit.INSTANCE;
                }
                case 1: {
                    TextView display = (TextView) this.first;
                    MainActivity activity = (MainActivity) this.second;
                    double percent = ((Double) value).doubleValue();
                    // Same truncation as branch 0, but the host activity's formatCount builds the
                    // text.
                    display.setText(activity.formatCount((long) percent));
                    return Unit.INSTANCE;
                }
                case 2: {
                    TextView display = (TextView) this.first;
                    // Same as branch 0 but with a plain Function1. Its result must be a
                    // CharSequence, or the cast fails.
                    Function1 formatter = (Function1) this.second;
                    double percent = ((Double) value).doubleValue();
                    display.setText((CharSequence) formatter.invoke(Long.valueOf((long) percent)));
                    return Unit.INSTANCE;
                }
                case 3: {
                    MainActivity host = (MainActivity) this.first;
                    AlertDialog dialog = (AlertDialog) this.second;
                    JSONObject answer = (JSONObject) value;
                    Intrinsics.checkNotNullParameter(answer, "answer");
                    JSONObject account = host.accountJson;
                    JSONObject next = answer.optJSONObject("user");
                    // When the reply carries a user object, the cached account is copied by
                    // printing and re-parsing it, and only the copy gets the new user. This leaves
                    // host.accountJson itself unchanged; with no cached account, the copy starts
                    // from an empty object.
                    if (next != null) {
                        JSONObject source = account;
                        String sourceText = source == null ? null : source.toString();
                        if (sourceText == null) {
                            sourceText = "{}";
                        }
                        account = new JSONObject(sourceText).put("user", next);
                    }
                    // Without a user in the reply, the current cached value is passed on as it is.
                    // The cache is written before the dialog closes and the view refreshes.
                    host.cacheAccountData(account);
                    dialog.dismiss();
                    host.refreshKeepingScroll();
                    return Unit.INSTANCE;
                }
                case 4: {
                    ConnectAttempt attempt = (ConnectAttempt) this.first;
                    Outcome outcome = (Outcome) this.second;
                    Map<String, NetworkUsage> networks = (Map) value;
                    Intrinsics.checkNotNullParameter(networks, "it");
                    // Seconds since the epoch. It stamps the rebuilt network entry and is the
                    // reference time given to pruneHistory.
                    long now = System.currentTimeMillis() / 1000;
                    Intrinsics.checkNotNullParameter(attempt, "attempt");
                    String locationId = attempt.location;
                    long timestamp = attempt.timestamp;
                    String networkKey = attempt.network;

                    // An unknown network or location starts from an empty PlaceResult, so the
                    // first outcome for it creates the entry.
                    NetworkUsage network = networks.get(networkKey);
                    PlaceResult locationHistory;
                    if (network != null) {
                        PlaceResult stored = (PlaceResult) network.places.get(locationId);
                        if (stored != null) {
                            locationHistory = stored;
                        } else {
                            locationHistory = new PlaceResult();
                        }
                    } else {
                        locationHistory = new PlaceResult();
                    }
                    Object sameTimestamp;

                    Iterable collection = locationHistory.results;
                    Iterator inner = collection.iterator();

                    // Finds the first stored outcome whose at equals the attempt's timestamp, or
                    // null when none matches.
                    while (true) {
                        if (inner.hasNext()) {
                            Object object = inner.next();
                            boolean check;
                            if (((TimedOutcome) object).at == timestamp) {
                                check = true;
                            } else {
                                check = false;
                            }
                            if (!check) {
                                continue;
                            }
                            sameTimestamp = object;
                        } else {
                            sameTimestamp = null;
                        }
                        break;
                    }
                    TimedOutcome existing = (TimedOutcome) sameTimestamp;

                    // an outcome already stored for this timestamp is only replaced by a newer one
                    boolean old;
                    if (existing == null) {
                        old = false;
                    } else {
                        // Example: a stored version of 3 with an incoming version of 3 keeps the
                        // stored outcome and returns networks untouched, while an incoming version
                        // of 4 replaces it.
                        if (existing.outcome.version >= outcome.version) {
                            old = true;
                        } else {
                            old = false;
                        }
                    }
                    if (old) {
                        return networks;
                    }
                    // Every outcome at this timestamp is dropped, duplicates included, and the new
                    // one is appended at the end. That timestamp therefore ends up with exactly
                    // one result.
                    ArrayList<TimedOutcome> list = new ArrayList<TimedOutcome>();
                    for (Object object : collection) {
                        boolean sameTime;
                        if (((TimedOutcome) object).at == timestamp) {
                            sameTime = true;
                        } else {
                            sameTime = false;
                        }
                        if (sameTime) {
                            continue;
                        }
                        list.add((TimedOutcome) object);
                    }

                    ArrayList<TimedOutcome> outcomes = (ArrayList<TimedOutcome>) CollectionsKt.plus(list, new TimedOutcome(timestamp, outcome));
                    Map map;
                    if (network != null) {
                        map = network.places;
                    } else {
                        map = null;
                    }
                    Map<String, PlaceResult> places;
                    // A network seen for the first time has no place map, so an empty one is used
                    // and ends up holding just this location.
                    if (map == null) {
                        places = MapsKt.emptyMap();
                    } else {
                        places = map;
                    }

                    // Builds a new PlaceResult from locationHistory with the rebuilt outcome list.
                    PlaceResult updatedPlace = PlaceResult.copy(locationHistory, outcomes, null, null, 6);
                    // MapsKt.plus returns new maps, so neither the incoming networks map nor the
                    // stored places map is modified. An existing key is replaced.
                    Map<String, PlaceResult> updatedPlaces = MapsKt.plus(places, new Pair(locationId, updatedPlace));
                    NetworkUsage networkUsage = new NetworkUsage(now, updatedPlaces);

                    Map<String, NetworkUsage> result = MapsKt.plus(networks, new Pair(networkKey, networkUsage));
                    // The rebuilt map is pruned with the same now before it is returned as the new
                    // state.
                    return EndpointHelper.pruneHistory(now, result);
                }
                case 5: {
                    String networkKey = (String) this.first;
                    HashMap<String, Integer> latencies = (HashMap<String, Integer>) this.second;
                    Map<String, NetworkUsage> networks = (Map<String, NetworkUsage>) value;
                    Intrinsics.checkNotNullParameter(networks, "it");
                    long nowTime = System.currentTimeMillis() / 1000;

                    // An empty latency map returns networks as given, with no restamping or
                    // pruning.
                    if (!latencies.isEmpty()) {
                        NetworkUsage network = networks.get(networkKey);
                        Map places = null;

                        if (network != null) {
                            places = network.places;
                        }
                        if (places == null) {
                            places = MapsKt.emptyMap();
                        }
                        Map<String, PlaceResult> mutablePlaces;

                        // Copies the existing places into a mutable map, so locations absent from
                        // latencies keep their data.
                        mutablePlaces = new LinkedHashMap<String, PlaceResult>(places);
                        Iterator<Map.Entry<String, Integer>> iterator = latencies.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, Integer> entry;
                            Integer reading;

                            entry = iterator.next();

                            String locationUrl = (String) entry.getKey();
                            reading = (Integer) entry.getValue();

                            // Blank location keys are skipped and never create an entry.
                            if (StringsKt.isBlank(locationUrl)) {
                                continue;
                            }

                            PlaceResult placeResult = mutablePlaces.get(locationUrl);
                            if (placeResult == null) {
                                // just create new entry
                                placeResult = new PlaceResult();
                            }

                            boolean isValid;
                            if (reading == null) {
                                isValid = false;
                            } else {
                                IntRange validRange;
                                // Readings from 1 to 5000 inclusive are kept with the current
                                // time. A null, 0, a negative value or anything above 5000 passes
                                // null for both latency and timestamp. Example: 120 passes 120 and
                                // nowTime, while 7000 passes two nulls.
                                validRange = new IntRange(1, 5000);
                                isValid = (validRange.contains(reading.intValue()));
                            }

                            PlaceResult result;
                            Long timestamp;
                            Integer latency = reading;
                            if (isValid) {
                                timestamp = nowTime;
                                // need to include timestamp
                            } else {
                                timestamp = null;
                                latency = null;
                            }
                            // Rebuilds the place from the existing or new PlaceResult with the
                            // chosen latency and timestamp, then replaces its map entry.
                            result = PlaceResult.copy(placeResult, null, latency, timestamp, 1);

                            mutablePlaces.put(locationUrl, result);
                        }

                        // Restamps the network with nowTime and prunes the whole map, as branch 4
                        // does.
                        NetworkUsage updated = new NetworkUsage(nowTime, mutablePlaces);
                        networks = EndpointHelper.pruneHistory(nowTime, MapsKt.plus(networks, new Pair(networkKey, updated)));
                    }
                    return networks;
                }
                case 6: {
                    QuickTile tile = (QuickTile) this.first;
                    ConnectionLook state = (ConnectionLook) this.second;
                    StatusInput now = (StatusInput) value;
                    Intrinsics.checkNotNullParameter(now, "now");
                    // quickToggle derives a tile change from the tile, its look and the current
                    // status. A null answer means nothing is posted.
                    TileAction update = VpnHelper.quickToggle(tile, state, now);
                    if (update != null) {
                        // The change is applied through the tile's main-thread handler. runOffMain
                        // is called afterwards on every path, whether or not an update was posted.
                        QuickTile.mainHandler.post(new MainUiTask(tile, update, 7));
                    }
                    VpnHelper.runOffMain(tile, null);
                    return Unit.INSTANCE;
                }
                case 7: {
                    String token = (String) this.first;
                    Integer httpCode = (Integer) this.second;
                    EventBatcher batcher = (EventBatcher) value;
                    Intrinsics.checkNotNullParameter(batcher, "it");
                    // Throws NullPointerException for a null token before the batcher is locked.
                    Intrinsics.checkNotNull(token);
                    // The batcher's monitor guards pendingBatch and sentKeys against other code
                    // locking the same object, as branch 8 also does.
                    synchronized (batcher) {
                        Notice inFlight = batcher.pendingBatch;
                        if (inFlight != null) {
                            // A reply whose token differs from the pending batch's token is
                            // ignored, though the in-flight flag below is still cleared.
                            if (!((String) inFlight.first).equals(token)) {
                                inFlight = null;
                            }
                            if (inFlight != null) {
                                boolean saved = false;
                                if (httpCode != null) {
                                    // Any 2xx reply marks each day in the batch as sent by its
                                    // day-and-version key, then clears the pending batch. Example:
                                    // 204 succeeds, 400 drops the batch, and 500 or a null code
                                    // keeps it and skips the save.
                                    IntRange successRange = new IntRange(200, 299);
                                    if (successRange.contains(httpCode)) {
                                        for (Pair item : (List<Pair>) inFlight.second) {
                                            ConnectionStats day = (ConnectionStats) item.getFirst();
                                            AbstractCollection sentKeys = batcher.sentKeys;
                                            sentKeys.add(EndpointHelper.compositeKey(day.day, day.version));
                                        }
                                        batcher.pendingBatch = null;
                                        saved = true;
                                    }

                                }
                                if (!saved) {
                                    // a rejected batch is dropped; other failures keep it for a retry
                                    if (httpCode != null && httpCode.intValue() == 400) {
                                        batcher.pendingBatch = null;
                                        saved = true;
                                    }
                                }
                                if (saved) {
                                    // The batcher is persisted only when the pending batch was
                                    // cleared.
                                    batcher.save();
                                }
                            }
                        }
                    }
                    // Cleared on every path, token mismatch included, so that branch 9 can start
                    // the next upload.
                    AtomicBoolean inFlightFlag = DeviceIdentity.inFlight;
                    inFlightFlag.set(false);
                    return Unit.INSTANCE;
                }
                case 8: {
                    String reason = (String) this.first;
                    String detail = (String) this.second;
                    EventBatcher recorder = (EventBatcher) value;
                    Intrinsics.checkNotNullParameter(recorder, "it");

                    synchronized (recorder) {

                        // Durations use elapsedRealtime, the monotonic clock since boot, while
                        // each stored event time uses wall-clock milliseconds.
                        long now = SystemClock.elapsedRealtime();
                        // Both texts are sanitized once, and the same values go into the event and
                        // into the drop fields below.
                        String drop = LogSanitizer.sanitize(reason);
                        String dropDetail = LogSanitizer.sanitize(detail);
                        Connection connection = recorder.connection;
                        Long giveUp = recorder.giveUpTime;
                        // connection and giveUpTime are read before stopTimer runs, and the checks
                        // below use these saved values.
                        recorder.stopTimer();

                        if (connection != null) {
                            // A negative elapsed time is clamped to 0. Example: a start at 10000
                            // ms with now at 70000 ms gives 60000.
                            long duration = now - connection.startedAt;
                            if (duration < 0L) {
                                duration = 0L;
                            }

                            ConnectionEvent entry = new ConnectionEvent(
                                    System.currentTimeMillis(),
                                    SessionEventType.CONNECT_OK,
                                    connection.trigger,
                                    null,
                                    null,
                                    null,
                                    duration,
                                    drop,
                                    dropDetail,
                                    null,
                            568
                            );
                            recorder.addEvent(entry);

                            // A live connection counts as a completed session. Its duration is
                            // added to today's counters, and the failure and retry counts restart
                            // at 0.
                            EventBatcher.withToday(recorder, new CounterRecorder(connection, duration));
                            recorder.failureCount = 0;
                            recorder.retryCount = 0;
                        } else if (giveUp != null) {
                            long duration = now - giveUp;
                            if (duration < 0L) {
                                duration = 0L;
                            }

                            ConnectionEvent entry = new ConnectionEvent(
                                    System.currentTimeMillis(),
                                    SessionEventType.RECOVERED,
                                    null,
                                    null,
                                    null,
                                    null,
                                    duration,
                                    drop,
                                    dropDetail,
                                    null,
                            572
                            );
                            recorder.addEvent(entry);

                            EventBatcher.withToday(recorder, new StatsAccrual(duration, 0));

                        }

                        // All three cases end the same way, still under the lock: the session
                        // state is cleared, the drop time, reason and detail are recorded, and the
                        // batcher is saved.
                        recorder.connection = null;
                        recorder.giveUpTime = null;
                        recorder.lastTickTime = now;
                        recorder.dropTime = now;
                        recorder.dropReason = drop;
                        recorder.dropDetail = dropDetail;
                        recorder.save();
                    }

                    return Unit.INSTANCE;
                }
                case 9: {

                    AccountClient api = (AccountClient) this.first;

                    Context context = (Context) this.second;
                    EventBatcher reliabilityEvents = (EventBatcher) value;
                    AtomicBoolean busy = DeviceIdentity.inFlight;

                    Intrinsics.checkNotNullParameter(reliabilityEvents, "r");
                    // Sends only when the batcher allows it and the shared in-flight flag flips
                    // from false to true. While one upload holds the flag, other calls return at
                    // once; branch 7 is the branch here that clears it after a reply.
                    if (!(reliabilityEvents.canSend() && busy.compareAndSet(false, true)))  {
                        return Unit.INSTANCE;
                    }

                    String string;
                    JSONObject batch = null;
                    try {
                        batch = reliabilityEvents.buildBatchJson();
                    }  catch (Exception throwable) {
                        // a batch that cannot be built counts as no batch
                    }
                    // With no batch, the flag is released here, since no upload will run to clear
                    // it.
                    if (batch == null) {
                        busy.set(false);
                        return Unit.INSTANCE;
                    } else {
                        // The value under "batch" is handed to the upload task along with the
                        // whole JSON.
                        string = batch.getString("batch");
                    }

                    try {
                        // The upload runs on a new thread, so this callback returns at once. If
                        // the task or thread cannot be created or started, the flag is released.
                        ActivityTask call = new ActivityTask(api, batch, context, string, 5);
                        new Thread(call).start();
                    } catch (Exception error) {
                        busy.set(false);
                    }
                    return Unit.INSTANCE;
                }
                case 10: {
                    Connection source = (Connection) this.first;
                    Notice verdict = (Notice) this.second;
                    ConnectionStats stats = (ConnectionStats) value;
                    Intrinsics.checkNotNullParameter(stats, "it");
                    // attempts is indexed by the trigger's ordinal, so it needs one slot per trigger
                    // constant.
                    int triggerIndex = source.trigger.ordinal();
                    stats.attempts[triggerIndex]++;
                    // The failure is keyed as the reason's lower-cased name, a colon and the
                    // detail, so a reason named ABC with detail "x" becomes "abc:x". Locale.ROOT
                    // keeps the lowering the same in every device locale.
                    FailureReason reason = (FailureReason) verdict.first;
                    String label = reason.name();
                    String reasonName = label.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(reasonName, "toLowerCase(...)");
                    stats.recordFailure(reasonName +  ":" + (String) verdict.second);
                    return Unit.INSTANCE;
                }
                case 11: {
                    SignInScreen screen = (SignInScreen) this.first;
                    EditText field = (EditText) this.second;
                    JSONObject result = (JSONObject) value;
                    Intrinsics.checkNotNullParameter(result, "result");
                    // A result arriving after the screen has finished is ignored.
                    if (screen.finished) {
                        return Unit.INSTANCE;
                    }
                    // optString yields an empty string when "next" is missing. So a reset flow, or
                    // any reply other than "password", keeps the user on the code step with a
                    // fresh resend window, an empty field and a confirmation message.
                    if (screen.resetFlow || !Intrinsics.areEqual(result.optString("next"), "password")) {
                        // The deadline is 60000 ms ahead on the elapsedRealtime clock, the same
                        // clock ResendTimer counts against.
                        screen.resendDeadline = SystemClock.elapsedRealtime() + 60000L;
                        field.setText("");
                        screen.updateMessage(new Notice(NoticeLevel.CONFIRMATION, screen.resolveString(R.string.code_resent), 0), true);
                        screen.clearBusy();
                        field.requestFocus();
                    } else {
                        // A non-reset flow whose reply asks for a password moves to the password
                        // step.
                        screen.showStep(AuthStep.PASSWORD, null);
                    }
                    return Unit.INSTANCE;
                }
                case 12: {

                    String current = (String) this.first;
                    EditText field = (EditText) this.second;
                    String text = (String) value;
                    Intrinsics.checkNotNullParameter(text, "it");
                    // The field is written only when its text differs from current, so an equal
                    // field is left untouched.
                    if (!text.equals(current)) {
                        field.setText(current);
                    }


                    return Unit.INSTANCE;
                }
                default: {
                    SignInScreen screen = (SignInScreen) this.first;
                    String email = (String) this.second;
                    JSONObject result = (JSONObject) value;
                    Intrinsics.checkNotNullParameter(result, "result");
                    if (screen.finished) {
                        return Unit.INSTANCE;
                    }
                    // The email is stored as both the chosen and the typed value before the step
                    // changes.
                    screen.chosenEmail = email;
                    screen.typedText = email;
                    // A "password" reply takes the existing-account path, where the info notice
                    // appears only in the create flow. Any other reply goes to the code step with
                    // a 60 s resend window, and newAccount comes from the reply, false when
                    // absent.
                    if (Intrinsics.areEqual(result.optString("next"), "password")) {
                        screen.newAccount = false;
                        screen.resetFlow = false;
                        screen.showStep(AuthStep.PASSWORD, screen.createFlow ? new Notice(NoticeLevel.INFO, screen.resolveString(R.string.account_exists), 0) : null);
                    } else {
                        screen.newAccount = result.optBoolean("newAccount");
                        screen.resetFlow = false;
                        screen.resendDeadline = SystemClock.elapsedRealtime() + 60000L;
                        screen.showStep(AuthStep.CODE, null);
                    }
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // Every branch runs inside this try. rethrow never returns, and the throw here only
            // lets the compiler see that the method ends.
            throw rethrow(thrown);
        }
    }

    // rethrows checked exceptions (such as JSON errors) unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure makes the cast to T unchecked at run time, so the original Throwable is thrown
        // as it is, without wrapping.
        throw (T) thrown;
    }
}
