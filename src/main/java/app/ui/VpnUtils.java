/*
 * Static helpers shared by the connection screens, the quick tile and background code. They turn
 * server JSON into model objects (plans, connection settings, daily stats, events, probe results,
 * coordinates), clamping numbers and passing free text through LogSanitizer. They also build the
 * diagnostics report and the tile/status view state, and map errors to localized strings.
 * Localization runs from getAppLanguage to getLocale to localizedContext to getLocalizedString,
 * which errorMessage and localizeField rely on. The mutable statics active, deviceRemovedNotice
 * and currentTheme are shared process-wide, and currentTheme decides how remapColor behaves.
 */
package app.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import com.talvenia.app.R;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;
import kotlin.math.MathKt;
import kotlin.Pair;
import kotlin.NoWhenBranchMatchedException;
import platform.OsInfo;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import text.MatchGroups;
import text.RegexMatch;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

/**
 * Abstract and made only of static members, so it is used without an instance.
 */
public abstract class VpnUtils {

    /**
     * Volatile, so a write on one thread is seen by readers on other threads without locking.
     */
    public static volatile boolean active;
    /**
     * Plain static field; logoutDevice records its notice in preferences under
     * device_removed_notice rather than here.
     */
    public static boolean deviceRemovedNotice;
    /**
     * Last-resort map focus for buildLocationState when neither a user spot nor a last spot is
     * known.
     */
    public static final MapSpot defaultLocation = new MapSpot(20.0, 115.0);
    /**
     * Colours are packed ARGB ints in Theme's constructor order. remapColor compares currentTheme
     * to darkTheme by reference, so an equal copy of this instance would be treated as a different
     * theme.
     */
    public static final Theme darkTheme = new Theme(-16051680, -15721939, -15524043, -14800316, -13878694, -1183497,
            -4603178, -8023637, -12557064, -11241729, -13281306, -6442753, 692875263, -12723049, -13905526, -38032,
            -543417, 536870911, 352321535);
    public static final Theme lightTheme = new Theme(-657413, -1, -526085, -1841169, -3419426, -15854299, -12300957,
            -10195582, -12952587, -11899905, -13809192, -13874210, -1183233, -15564721, -15161237, -3070940, -4959479,
            521016613, -1275068417);
    /**
     * Starts as darkTheme; remapColor reads it on every call, so reassigning it changes remapping
     * immediately for all later calls.
     */
    public static Theme currentTheme = darkTheme;

    /**
     * Overwrites values in place from the JSON array under key, capping each element at 10000;
     * there is no lower bound, so negatives pass through. When the key is missing, is not an
     * array, or has a different length, values is left as it was and the caller's defaults stay.
     * Example: values of length 3 and [5, 20000, -1] give [5, 10000, -1].
     */
    public static final void readScaledArray(JSONObject json, String key, int[] values) {
        JSONArray array = json.optJSONArray(key);
        if (array != null) {
            // A length mismatch discards the whole array, so values is never partly overwritten.
            if (array.length() != values.length) {
                array = null;
            }
            if (array != null) {
                // Walks indices 0..values.length-1; for a zero-length values the progression 0..-1
                // is empty and the method returns at once.
                Iterator it = new IntProgression(0, values.length - 1, 1).iterator();
                while (true) {
                    IntProgressionIterator indices = (IntProgressionIterator) it;
                    if (indices.hasNext()) {
                        int index = indices.nextInt();
                        values[index] = RangesKt.coerceAtMost(array.optInt(index), 10000);
                    } else {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Reads the "user" count into values[0] and the "auto" count into values[1], each capped at
     * 10000. A missing subkey reads as 0 through optInt. values needs at least two slots, and
     * nothing changes when key is absent or not an object.
     */
    public static final void readScaledPair(JSONObject json, String key, int[] values) {
        JSONObject pair = json.optJSONObject(key);
        if (pair != null) {
            values[0] = RangesKt.coerceAtMost(pair.optInt("user"), 10000);
            values[1] = RangesKt.coerceAtMost(pair.optInt("auto"), 10000);
        }
    }

    /**
     * Picks the plan kind in a fixed order. A null json or null planId gives null, and "trial"
     * gives the shared trialPlan. Positive months and deviceLimit give PackageKey, and a planId of
     * the form devices-N with N from 1 to 99 gives DeviceCount(N). Anything else becomes
     * ServerEntry named by a non-blank planName, or by planId. Example: {planId:"devices-5"} has
     * no months, so it reaches the regex and yields DeviceCount(5); "devices-0" and "devices-100"
     * fall through to ServerEntry.
     */
    public static Plan parsePlan(JSONObject json) {
        RegexMatch match = null;
        if (json == null || json.isNull("planId")) {
            return null;
        }
        String planId = json.optString("planId");
        if (Intrinsics.areEqual(planId, "trial")) {
            return EndpointHelper.trialPlan;
        }
        int months;
        // An explicit JSON null is read as 0, which then fails the month test below.
        if (json.isNull("months")) {
            months = 0;
        } else {
            months = json.optInt("months");
        }
        int deviceLimit = json.optInt("deviceLimit");
        // Both numbers must be at least 1; a plan with months but no deviceLimit falls through to
        // the planId checks.
        if (months >= 1 && deviceLimit >= 1) {
            return new PackageKey(months, deviceLimit);
        }
        // matches() requires the whole planId to fit, so "devices-5x" is rejected; the first digit
        // 1-9 rules out zero and leading zeros.
        Pattern compile = Pattern.compile("devices-([1-9][0-9]?)");
        Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
        Intrinsics.checkNotNull(planId);
        Matcher matcher = compile.matcher(planId);
        Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
        if (matcher.matches()) {
            match = new RegexMatch(matcher, planId);
        }
        if (match != null) {
            // Group 1 is one or two digits, so parseInt always succeeds and yields 1..99.
            return new DeviceCount(Integer.parseInt((String) ((MatchGroups) match.groups()).get(1)));
        }
        String planName = json.optString("planName");
        // optString gives "" for a missing planName, which counts as blank and falls back to
        // planId.
        String name = !StringsKt.isBlank(planName) ? planName : planId;
        return new ServerEntry(name);
    }

    /**
     * Stores the value only when LogSanitizer.sanitize returns non-null, so a dropped value leaves
     * the key absent instead of writing null. The argument order is key, value, then the target
     * object.
     */
    public static void putNonBlank(String key, String value, JSONObject json) throws JSONException {
        String sanitized = LogSanitizer.sanitize(value);
        if (sanitized != null) {
            json.put(key, sanitized);
        }
    }

    /**
     * Skips a null value; otherwise clamps it into 0..100,000,000, so -5 is stored as 0 and
     * 250,000,000 as 100,000,000.
     */
    public static void putClamped(JSONObject json, String key, Long value) throws JSONException {
        if (value != null) {
            json.put(key, RangesKt.coerceIn(value.longValue(), 0L, 100000000L));
        }
    }

    /**
     * Uses decimal units (1000-based, not 1024) and picks the largest one the rate reaches. The
     * number uses the locale's digit symbols, but the unit suffix stays in English. GB/s keeps up
     * to two decimals, MB/s and KB/s one, and B/s none; the "#" patterns drop trailing zeros.
     * Example: 1,536,000 gives "1.5 MB/s" in English and "1,5 MB/s" in Indonesian, 999 gives "999
     * B/s", and 2,000,000 gives "2 MB/s".
     */
    public static String formatRate(long bytesPerSecond, Locale locale) {
        // Negative input, such as a counter glitch, is shown as "0 B/s".
        double rate = bytesPerSecond < 0L ? 0L : bytesPerSecond;
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
        if (rate >= 1.0E9d) {
            return new DecimalFormat("0.##", symbols).format(rate / 1.0E9d) + " GB/s";
        }
        if (rate >= 1000000.0d) {
            return new DecimalFormat("0.#", symbols).format(rate / 1000000.0d) + " MB/s";
        }
        if (rate >= 1000.0d) {
            return new DecimalFormat("0.#", symbols).format(rate / 1000.0d) + " KB/s";
        }
        return new DecimalFormat("0", symbols).format(rate) + " B/s";
    }

    /**
     * Builds the map scene in three cases. When AWAY, it focuses on the user spot with only that
     * spot set. When no server spot is known, it uses the same focus with the user spot in the
     * fourth slot. Otherwise it focuses on the server spot, and the sixth slot holds the server
     * spot only when the user spot exists. The boolean is true only when CONNECTED with a known
     * user spot. The last argument differs per branch and is passed as is.
     */
    public static MapScene buildLocationState(ConnectionState connectionState, MapSpot userSpot, MapSpot serverSpot, MapSpot lastSpot) {
        MapSpot focus;
        // Focus priority is userSpot, then lastSpot, then defaultLocation.
        if (userSpot != null) {
            focus = userSpot;
        } else {
            if (lastSpot == null) {
                lastSpot = defaultLocation;
            }
            focus = lastSpot;
        }
        return connectionState == ConnectionState.AWAY ? new MapScene(focus, userSpot, null, null, null, null, false, 252) : serverSpot == null ? new MapScene(focus, null, null, userSpot, null, null, false, 118) : new MapScene(serverSpot, null, serverSpot, userSpot, userSpot, userSpot != null ? serverSpot : null, connectionState == ConnectionState.CONNECTED && userSpot != null, 2);
    }

    /**
     * Signs the device out locally even when the server call fails. It first writes
     * device_removed_notice with commit(), which is synchronous, so the flag is on disk before the
     * vault is touched. Next it posts to /auth/logout and ignores any error, deletes the key named
     * by proofAlias, and saves the vault without token, deviceId and wgPrivate; other vault fields
     * are kept. The casts assume store, context and api hold a SecureVault, a Context and an
     * AccountClient.
     */
    public static void logoutDevice(ServiceBundle serviceBundle) {
        try {
            SecureVault secureVault = (SecureVault) serviceBundle.store;
            EndpointHelper.prefsInstance.getPrefs((Context) serviceBundle.context).edit().putBoolean("device_removed_notice", true).commit();
            try {
                // Errors here are swallowed so that an offline device still has its local
                // credentials cleared below.
                AccountClient.requestWithDefaults((AccountClient) serviceBundle.api, "/auth/logout", "POST", new JSONObject(), 8);
            } catch (Exception ignored) {
            }
            JSONObject vaultJson = secureVault.readVaultJson();
            String proofAlias = vaultJson.optString("proofAlias");
            Intrinsics.checkNotNull(proofAlias);
            // optString gives "" when proofAlias is missing, and a blank alias skips the key
            // removal.
            if (!StringsKt.isBlank(proofAlias)) {
                secureVault.removeKey(proofAlias);
            }
            // Works on a copy made through toString, so the removals affect only the object
            // written back.
            JSONObject cleared = new JSONObject(vaultJson.toString());
            cleared.remove("token");
            cleared.remove("deviceId");
            cleared.remove("wgPrivate");
            secureVault.saveVaultJson(cleared);
        } catch (Throwable th) {
            // rethrow lets the original exception, checked or not, propagate unchanged instead of
            // being wrapped.
            throw rethrow(th);
        }
    }

    /**
     * Maps the current status to what a tile tap does. While connected or connecting, the tile
     * disconnects directly only when confirmDisconnect is false; otherwise the disconnect goes
     * through the app. When disconnected, it connects only with both signedIn and vpnAllowed,
     * else it opens the app.
     */
    public static TileAction disconnectAction(StatusInput statusInput) {
        Intrinsics.checkNotNullParameter(statusInput, "now");
        // Any status text other than "connected" or "connecting", including unknown values, counts
        // as disconnected here.
        if (parseStatus(statusInput.status) != ConnectionLook.DISCONNECTED) {
            boolean confirm = statusInput.confirmDisconnect;
            boolean settingsOnly = statusInput.settingsOnly;
            // Example: with confirmDisconnect true and settingsOnly true the inner choice is
            // SETTINGS_ONLY, which is not DISCONNECT, so the tile gets DISCONNECT_IN_APP.
            return (!confirm ? DisconnectAction.DISCONNECT : settingsOnly ? DisconnectAction.SETTINGS_ONLY : DisconnectAction.SETTINGS_OR_DISCONNECT) == DisconnectAction.DISCONNECT ? TileAction.DISCONNECT : TileAction.DISCONNECT_IN_APP;
        }
        return (statusInput.signedIn && statusInput.vpnAllowed) ? TileAction.CONNECT : TileAction.OPEN_APP;
    }

    /**
     * Resolves the string through localizedContext, so it follows the app's language choice rather
     * than the device locale; arguments fill the format placeholders. A fresh configuration
     * context is built on every call.
     */
    public static String getLocalizedString(Context context, int resId, Object... arguments) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(arguments, "arguments");
        String text = localizedContext(context).getString(resId, Arrays.copyOf(arguments, arguments.length));
        Intrinsics.checkNotNullExpressionValue(text, "getString(...)");
        return text;
    }

    /**
     * Returns the value only when it is non-blank and not the literal text "null". org.json's
     * optString renders a JSON null as "null", which is why that text is rejected. A null json
     * gives null.
     */
    public static final String optNonEmptyString(String key, JSONObject json) {
        if (json != null) {
            String value = json.optString(key);
            if (value != null && !StringsKt.isBlank(value) && !value.equals("null")) {
                return value;
            }
        }
        return null;
    }

    /**
     * Derives the whole view state from one StatusInput: the status comes from parseStatus and the
     * action from disconnectAction, then label, status text and action text follow. A connected or
     * connecting status with a non-blank location shows that location. A signed-out disconnected
     * status shows SIGN_IN; otherwise a non-blank fallbackLocation is shown, else AUTO. Example:
     * status "connecting", location "" and fallbackLocation "Tokyo" give LocationId("Tokyo"), the
     * connecting text and the cancel text.
     */
    public static ViewState buildStatus(StatusInput statusInput) {
        String location = statusInput.location;
        ConnectionLook status = parseStatus(statusInput.status);
        TileAction action = disconnectAction(statusInput);
        ConnectionLook connecting = ConnectionLook.CONNECTING;
        ConnectionLook connected = ConnectionLook.CONNECTED;
        StatusPlace label;
        if (status == connected && !StringsKt.isBlank(location)) {
            label = new LocationId(location);
        } else if (status == connecting && !StringsKt.isBlank(location)) {
            label = new LocationId(location);
        } else if (status == ConnectionLook.DISCONNECTED && !statusInput.signedIn) {
            label = EndpointHelper.SIGN_IN;
        } else {
            String fallback = statusInput.fallbackLocation;
            if (fallback != null) {
                // A blank fallback counts as absent, so it also ends in AUTO.
                if (StringsKt.isBlank(fallback)) {
                    fallback = null;
                }
                if (fallback != null) {
                    label = new LocationId(fallback);
                } else {
                    label = EndpointHelper.AUTO;
                }
            } else {
                label = EndpointHelper.AUTO;
            }
        }
        // Relies on ConnectionLook declaring CONNECTED, CONNECTING, DISCONNECTED in that order.
        // Reordering it swaps the texts, and a fourth constant throws NoWhenBranchMatchedException.
        int ordinal = status.ordinal();
        int statusText;
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    throw new NoWhenBranchMatchedException();
                }
                statusText = R.string.status_disconnected;
            } else {
                statusText = R.string.connecting;
            }
        } else {
            statusText = R.string.status_connected;
        }
        // OPEN_APP overrides the status-based text; otherwise connected shows disconnect,
        // connecting shows cancel and disconnected shows connect. A connected tile whose action is
        // DISCONNECT_IN_APP still shows the disconnect text.
        int actionText = action == TileAction.OPEN_APP ? R.string.open_app
                : status == connected ? R.string.disconnect : status == connecting ? R.string.cancel : R.string.connect;
        return new ViewState(status, statusText, label, actionText, action);
    }

    /**
     * Returns a context whose resources use only the app locale from getLocale. The configuration
     * is copied first, so the caller's context and its resources keep their own locale.
     */
    public static Context localizedContext(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocales(new LocaleList(getLocale(context)));
        Context localized = context.createConfigurationContext(configuration);
        Intrinsics.checkNotNullExpressionValue(localized, "createConfigurationContext(...)");
        return localized;
    }

    /**
     * Blends the four 8-bit channels separately through interpolateChannel, which truncates. A
     * fraction of 0 returns from, and 1 returns to. Example: a channel going from 0x00 to 0xFF at
     * 0.5 gives 127 (127.5 truncated), where mixColorsRgb would round it to 128.
     */
    public static final int mixColors(int from, int to, float fraction) {
        int alpha = interpolateChannel(from, to, fraction, 24);
        // Each channel is already masked to 0..255, so shifting and OR-ing them cannot spill one
        // channel into another.
        return interpolateChannel(from, to, fraction, 0) | (alpha << 24) | (interpolateChannel(from, to, fraction, 16) << 16) | (interpolateChannel(from, to, fraction, 8) << 8);
    }

    /**
     * Replaces the alpha byte and keeps RGB: alpha 0.5 rounds to 128, so 0xFF112233 becomes
     * 0x80112233. alpha is not clamped, and only the low 8 bits of the rounded value survive the
     * shift.
     */
    public static int withAlpha(int color, float alpha) {
        return (MathKt.roundToInt(alpha * 255) << 24) | (16777215 & color);
    }

    // Proof of work: finds the number whose SHA-256 with the salt equals the challenge.
    public static JSONObject solveChallenge(JSONObject json) throws NoSuchAlgorithmException, JSONException {
        // Returns {salt, number, signature}, or null in any of these cases: algorithm is not
        // SHA-256, salt or signature is blank, or maxNumber is missing or outside 0..1,000,000. It
        // also returns null when the challenge is not 64 hex characters or no candidate up to
        // maxNumber matches. Candidates are tried from 0 upward, so the cost is at most maxNumber
        // + 1 hashes.
        String salt = json.optString("salt");
        String signature = json.optString("signature");
        // Defaults to -1 so that a missing maxNumber fails the range check below.
        int maxNumber = json.optInt("maxNumber", -1);
        if (!Intrinsics.areEqual(json.optString("algorithm"), "SHA-256")) {
            return null;
        }
        Intrinsics.checkNotNull(salt);
        if (StringsKt.isBlank(salt)) {
            return null;
        }
        Intrinsics.checkNotNull(signature);
        // The upper limit caps the search loop at 1,000,001 digests.
        if (StringsKt.isBlank(signature) || maxNumber < 0 || maxNumber >= 1000001) {
            return null;
        }
        // Lower-casing first lets upper-case hex pass the check; Locale.ROOT keeps locale rules
        // such as the Turkish dotted i out of it.
        String challengeHex = json.optString("challenge").toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(challengeHex, "toLowerCase(...)");
        byte[] challenge = null;
        if (challengeHex.length() == 64) {
            boolean isHex = true;
            for (int index = 0; index < challengeHex.length(); index++) {
                char c = challengeHex.charAt(index);
                // ':' is the character after '9' and 'g' the one after 'f', so only 0-9 and a-f
                // are accepted.
                if (('0' > c || c >= ':') && ('a' > c || c >= 'g')) {
                    isHex = false;
                    break;
                }
            }
            if (isHex) {
                // A non-hex or wrong-length challenge leaves challenge null, so the search is
                // skipped and the method returns null.
                challenge = new byte[32];
                for (int index = 0; index < 32; index++) {
                    int start = index * 2;
                    String hexByte = challengeHex.substring(start, start + 2);
                    Intrinsics.checkNotNullExpressionValue(hexByte, "substring(...)");
                    CharsKt.checkRadix(16);
                    // Two hex digits give 0..255, and the byte cast wraps 128..255 to negatives to
                    // match digest bytes: "ff" gives 255, stored as -1.
                    challenge[index] = (byte) Integer.parseInt(hexByte, 16);
                }
            }
        }
        Integer number = null;
        if (challenge != null) {
            byte[] bytes = salt.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            // One digest object is reused; digest() resets it, so each round hashes only the salt
            // followed by the current candidate.
            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            int candidate = 0;
            while (true) {
                instance.update(bytes);
                // The candidate is hashed as decimal text after the salt, so salt "abc" with
                // candidate 42 hashes the bytes of "abc42".
                byte[] candidateBytes = String.valueOf(candidate).getBytes(Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(candidateBytes, "getBytes(...)");
                instance.update(candidateBytes);
                if (Arrays.equals(instance.digest(), challenge)) {
                    number = candidate;
                    break;
                }
                // The bound is tested after the comparison, so maxNumber itself is tried.
                if (candidate == maxNumber) {
                    break;
                }
                candidate++;
            }
        }
        if (number == null) {
            return null;
        }
        return new JSONObject().put("salt", salt).put("number", number.intValue()).put("signature", signature);
    }

    /**
     * Reads the "locations" array twice, once for the locations and once for their loads, and
     * passes both to pickLocation with the map, a null argument, an empty set and the traffic
     * counter. A null json gives null arrays to both parsers.
     */
    public static String buildLandMap(JSONObject json, Map map, NetworkUsage trafficCounter) {
        return EndpointHelper.Companion.pickLocation(EndpointHelper.Companion.parseLocations(json != null ? json.optJSONArray("locations") : null), map, null, java.util.Collections.emptySet(),
                EndpointHelper.Companion.parseLoads(json != null ? json.optJSONArray("locations") : null), trafficCounter);
    }

    /**
     * Returns a pair (receive, send) in bytes per second from two counter readings. It gives null
     * when there is no previous reading, a current counter is negative, less than 500 ms passed,
     * or either counter went down. Example: 1,000,000 more bytes received over 2000 ms gives
     * 1,000,000 * 1000 / 2000 = 500,000. Multiplying before dividing keeps precision in integer
     * math.
     */
    public static Pair computeSpeed(Reading previous, Reading current) {
        long received;
        long factor;
        long sent = current.sent;
        // received is assigned inside the condition and only when previous is non-null.
        if (previous != null && (received = current.received) >= 0 && sent >= 0) {
            long elapsed = current.atMs - previous.atMs;
            // A negative elapsed time, from readings taken out of order, also fails this check.
            if (elapsed >= 500) {
                long previousReceived = previous.received;
                if (received >= previousReceived) {
                    long previousSent = previous.sent;
                    if (sent >= previousSent) {
                        factor = 1000;
                        return new Pair(Long.valueOf(((received - previousReceived) * factor) / elapsed), Long.valueOf(((sent - previousSent) * factor) / elapsed));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Extracts the channel at the given bit shift and interpolates linearly, truncating with the
     * int cast. The & 255 after >> removes the sign bits that an arithmetic shift copies in:
     * 0xFF000000 >> 24 is -1, masked to 255.
     */
    public static final int interpolateChannel(int from, int to, float fraction, int shift) {
        int start = (from >> shift) & 255;
        return ((int) (((((to >> shift) & 255) - start) * fraction) + start)) & 255;
    }

    /**
     * Builds a versioned diagnostics JSON. The app section is always written; os, settings, state,
     * network, events and counters appear only when their inputs are non-null. Free text passes
     * through putNonBlank and numbers through range checks or putClamped, so any value that is
     * dropped leaves its key out. Finally, the oldest events are removed until the UTF-8 form fits
     * in 16 KiB. Any exception, including JSONException, propagates unchanged through rethrow.
     */
    public static JSONObject buildDiagnostics(long atMs, EndpointHelper endpoint, OsInfo operatingSystem, ClientInfo settingsSnapshot, ServiceBundle stateSnapshot, NetworkReport networkSnapshot, ReliabilityReport reliability) {
        try {
            JSONObject root = new JSONObject().put("v", 1);
            // Truncates to whole seconds before formatting as an ISO-8601 UTC instant; floorDiv
            // rounds toward negative infinity, so -1 ms becomes second -1, not 0.
            String at = Instant.ofEpochSecond(Math.floorDiv(atMs, 1000L)).toString();
            Intrinsics.checkNotNullExpressionValue(at, "toString(...)");
            JSONObject report = root.put("at", at);
            JSONObject app = new JSONObject().put("version", EndpointHelper.versionKey());
            Intrinsics.checkNotNullExpressionValue(app, "put(...)");
            putNonBlank("build", "62", app);
            report.put("app", app);
            if (operatingSystem != null) {
                JSONObject os = new JSONObject();
                // The release string comes from the platform build, not from operatingSystem; only
                // apiLevel and arch are read from that object.
                String release = Build.VERSION.RELEASE;
                String version;
                if (release != null) {
                    // A release matching VERSION_PATTERN is kept verbatim. Anything else goes through
                    // the sanitizer, which may drop it.
                    if (LogSanitizer.VERSION_PATTERN.matches(release)) {
                        version = release;
                    } else {
                        version = null;
                    }
                    if (version == null) {
                        version = LogSanitizer.sanitize(release);
                    }
                } else {
                    version = LogSanitizer.sanitize(release);
                }
                if (version != null) {
                    os.put("version", version);
                }
                Number apiLevel = operatingSystem.apiLevel;
                int level = apiLevel.intValue();
                // API levels outside 0..1000 are left out of the report.
                if (level < 0 || level >= 1001) {
                    apiLevel = null;
                }
                if (apiLevel != null) {
                    os.put("api", apiLevel.intValue());
                }
                putNonBlank("arch", operatingSystem.arch, os);
                report.put("os", os);
            }
            if (settingsSnapshot != null) {
                JSONObject settings = new JSONObject();
                putNonBlank("location", settingsSnapshot.location, settings);
                // The Boolean fields are unboxed, so a null there throws, and the exception goes
                // out through rethrow.
                settings.put("blockAds", settingsSnapshot.blockAds.booleanValue());
                String language = settingsSnapshot.language;
                if (language != null) {
                    // Only "id" and "en" are reported, the same two values getAppLanguage returns;
                    // any other language code is left out.
                    if (!language.equals("id") && !language.equals("en")) {
                        language = null;
                    }
                    if (language != null) {
                        settings.put("language", language);
                    }
                }
                settings.put("alwaysOn", settingsSnapshot.alwaysOn.booleanValue());
                settings.put("lockdown", settingsSnapshot.lockdown.booleanValue());
                report.put("settings", settings);
            }
            if (stateSnapshot != null || reliability != null) {
                // "reconnecting" replaces the phase only when the reliability report says so and
                // the state phase is exactly "connecting".
                String phase = reliability != null && reliability.reconnecting
                        && Intrinsics.areEqual(stateSnapshot != null ? (String) stateSnapshot.context : null, "connecting")
                        ? "reconnecting" : stateSnapshot != null ? (String) stateSnapshot.context : null;
                JSONObject state = new JSONObject();
                putNonBlank("phase", phase, state);
                String location;
                // Falls back to the reliability report's location when there is no state
                // snapshot or its location is null.
                if (stateSnapshot == null || (location = (String) stateSnapshot.store) == null) {
                    location = reliability != null ? reliability.location : null;
                }
                putNonBlank("location", location, state);
                putNonBlank("server", reliability != null ? reliability.server : null, state);
                putClamped(state, "connectedSec", reliability != null ? reliability.connectedSec : null);
                putNonBlank("health", reliability != null ? reliability.health : null, state);
                putClamped(state, "healthAgoSec", reliability != null ? reliability.healthAgoSec : null);
                putNonBlank("lastError", reliability != null ? reliability.lastError : null, state);
                putClamped(state, "renewOk", reliability != null ? Long.valueOf(reliability.renewOk) : null);
                putClamped(state, "renewFailed", reliability != null ? Long.valueOf(reliability.renewFailed) : null);
                // stateSnapshot.api is read here as the map from location name to latency in ms.
                Map latencies = stateSnapshot != null ? (LinkedHashMap) stateSnapshot.api : null;
                Iterable<Map.Entry> entrySet = (latencies == null ? (Map) MapsKt.emptyMap() : latencies).entrySet();
                ArrayList pairs = new ArrayList();
                for (Map.Entry entry : entrySet) {
                    String key = (String) entry.getKey();
                    Number latency = (Integer) entry.getValue();
                    String sanitizedKey = LogSanitizer.sanitize(key);
                    Pair pair;
                    if (sanitizedKey != null && latency != null) {
                        int ms = latency.intValue();
                        // Latencies outside 0..60000 ms are dropped, as are entries whose key the
                        // sanitizer rejects.
                        if (ms < 0 || ms >= 60001) {
                            latency = null;
                        }
                        if (latency != null) {
                            pair = new Pair(sanitizedKey, Integer.valueOf(latency.intValue()));
                        } else {
                            pair = null;
                        }
                    } else {
                        pair = null;
                    }
                    if (pair != null) {
                        pairs.add(pair);
                    }
                }
                // Sorts the kept pairs with SortComparator(1) and keeps the first 10.
                List kept = CollectionsKt.take(CollectionsKt.sortedWith(pairs, new SortComparator(1)), 10);
                // An empty result leaves the latency key out instead of writing an empty array.
                if (!kept.isEmpty()) {
                    ArrayList latencyEntries = new ArrayList(CollectionsKt.collectionSizeOrDefault(kept, 10));
                    for (Pair pair : (List<Pair>) kept) {
                        String name = (String) pair.getFirst();
                        int ms = ((Number) pair.getSecond()).intValue();
                        latencyEntries.add(new JSONObject().put("location", name).put("ms", ms));
                    }
                    state.put("latency", new JSONArray(latencyEntries));
                }
                report.put("state", state);
            }
            if (networkSnapshot != null) {
                JSONObject network = new JSONObject();
                // The lower-cased enum name is written; parseEvent matches "net" against the same
                // lower-cased names, so the two stay in step.
                String type = ((NetworkType) networkSnapshot.type).name().toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(type, "toLowerCase(...)");
                JSONObject networkJson = network.put("type", type);
                networkJson.put("online", ((Boolean) networkSnapshot.online).booleanValue());
                networkJson.put("captive", ((Boolean) networkSnapshot.captivePortal).booleanValue());
                networkJson.put("ipv6", ((Boolean) networkSnapshot.ipv6).booleanValue());
                report.put("network", networkJson);
            }
            if (reliability != null) {
                // Only the newest 60 events go in, before any size trimming.
                report.put("events", new JSONArray(CollectionsKt.takeLast(reliability.events, 60)));
                report.put("counters", reliability.counters);
            }
            // This is the same array instance stored in the report, so removing from it shrinks
            // what report.toString() serializes.
            JSONArray events = report.optJSONArray("events");
            // Drops the oldest events until the report fits in 16 KiB.
            while (true) {
                int length = report.toString().getBytes(Charsets.UTF_8).length;
                // A report still over 16 KiB with no events left is returned as is. Each pass
                // re-serializes the whole report, so there are at most one pass per event plus
                // one.
                if (length <= 16384 || events == null || events.length() <= 0) {
                    return report;
                }
                events.remove(0);
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Header: "RLM1", width, height, two signed origins in tenths, cell size in hundredths; then the bits.
    public static BitField parseLandGrid(byte[] bytes) {
        // Header fields are little-endian 16-bit values after the 4-byte tag, 14 bytes in all,
        // followed by width * height bits rounded up to whole bytes. Example: a 10 x 3 grid has 30
        // bits, (30 + 7) / 8 = 4 bytes, so the input must be exactly 18 bytes long.
        if (bytes.length < 14 || !new String(bytes, 0, 4, Charsets.US_ASCII).equals("RLM1")) {
            throw new IllegalArgumentException("not a land grid");
        }
        int width = readUnsignedShort(4, bytes);
        int height = readUnsignedShort(6, bytes);
        // The short cast reads the origins as signed: 0xFFFF becomes -1, which is -0.1 after
        // dividing by 10.
        double originX = (short) readUnsignedShort(8, bytes) / 10.0;
        double originY = (short) readUnsignedShort(10, bytes) / 10.0;
        double cellSize = readUnsignedShort(12, bytes) / 100.0;
        // cellSize comes from an unsigned value and cannot be negative, so this check rejects only
        // a zero cell size.
        if (width <= 0 || height <= 0 || !(cellSize > 0.0)) {
            throw new IllegalArgumentException("empty land grid");
        }
        if (bytes.length != (width * height + 7) / 8 + 14) {
            throw new IllegalArgumentException("land grid of the wrong length");
        }
        // Only the bit payload is copied, so later changes to the input array do not reach the
        // grid.
        return new BitField(width, height, originX, originY, cellSize, ArraysKt.copyOfRange(bytes, 14, bytes.length));
    }

    /**
     * Little-endian: the low byte comes first. Masking with 255 undoes Java's signed bytes, so
     * bytes 0x34, 0x12 give 0x1234 = 4660. It reads offset and offset + 1, and the caller must
     * make sure both exist.
     */
    public static final int readUnsignedShort(int offset, byte[] bytes) {
        return (bytes[offset] & 255) | ((bytes[offset + 1] & 255) << 8);
    }

    /**
     * Returns null for a missing or blank value, for the literal "null" that optString produces
     * from a JSON null, and for text that Instant.parse rejects.
     */
    public static final Instant optInstant(String key, JSONObject json) {
        String value = json.optString(key);
        Intrinsics.checkNotNull(value);
        if (StringsKt.isBlank(value) || value.equals("null")) {
            value = null;
        }
        if (value != null) {
            try {
                return Instant.parse(value);
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Chooses the message by exception type in order. LocatedException gives country_blocked with
     * the location's display name taken from the stored location_names. InvalidCodeException
     * supplies its own string resource, IOException gives unreachable, and any other
     * non-ServerException gives error_unknown. For a ServerException, VALIDATION_ERROR is matched
     * on the server's exact English texts and every other code on its name; an unmapped code gives
     * error_service_status filled with the exception's status.
     */
    public static String errorMessage(Context context, Exception error) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(error, "error");
        if (error instanceof LocatedException) {
            return getLocalizedString(context, R.string.country_blocked, EndpointHelper.displayName(EndpointHelper.prefsInstance.getPrefs(context).getString("location_names", null), ((LocatedException) error).location));
        }
        // The exception carries a string resource id; parseServerConfig throws it for a null
        // config.
        if (error instanceof InvalidCodeException) {
            return getLocalizedString(context, ((InvalidCodeException) error).code);
        }
        if (error instanceof IOException) {
            return getLocalizedString(context, R.string.unreachable);
        }
        if (!(error instanceof ServerException)) {
            return getLocalizedString(context, R.string.error_unknown);
        }
        ServerException serverException = (ServerException) error;
        String code = serverException.errorName;
        if (Intrinsics.areEqual(code, "VALIDATION_ERROR")) {
            String rawMessage = error.getMessage();
            String message = rawMessage == null ? "" : rawMessage;
            switch (message) {
                case "Enter a valid email address.":
                    return getLocalizedString(context, R.string.error_valid_email);
                case "Enter a valid password.":
                    return getLocalizedString(context, R.string.error_valid_password);
                case "Platform must be windows, macos, android, linux, or ios.":
                    return getLocalizedString(context, R.string.error_platform);
                case "Password must be 12\u2013128 characters.":
                    return getLocalizedString(context, R.string.error_password_length);
                default:
                    // Full-match patterns, compiled on each call. Example: "Missing field: email."
                    // captures "email", which localizeField turns into the field_email string.
                    Pattern missingPattern = Pattern.compile("Missing field: (.+)\\.");
                    Intrinsics.checkNotNullExpressionValue(missingPattern, "compile(...)");
                    Matcher missingMatcher = missingPattern.matcher(message);
                    Intrinsics.checkNotNullExpressionValue(missingMatcher, "matcher(...)");
                    RegexMatch missingMatch = !missingMatcher.matches() ? null : new RegexMatch(missingMatcher, message);
                    if (missingMatch != null) {
                        return getLocalizedString(context, R.string.error_field_missing, localizeField(context, (String) ((MatchGroups) missingMatch.groups()).get(1)));
                    }
                    Pattern unknownPattern = Pattern.compile("Unknown field: (.+)\\.");
                    Intrinsics.checkNotNullExpressionValue(unknownPattern, "compile(...)");
                    Matcher unknownMatcher = unknownPattern.matcher(message);
                    Intrinsics.checkNotNullExpressionValue(unknownMatcher, "matcher(...)");
                    RegexMatch unknownMatch = !unknownMatcher.matches() ? null : new RegexMatch(unknownMatcher, message);
                    if (unknownMatch != null) {
                        return getLocalizedString(context, R.string.error_field_unknown, localizeField(context, (String) ((MatchGroups) unknownMatch.groups()).get(1)));
                    }
                    Pattern lengthPattern = Pattern.compile("(.+) must be (\\d+)\u2013(\\d+) characters\\.");
                    Intrinsics.checkNotNullExpressionValue(lengthPattern, "compile(...)");
                    Matcher lengthMatcher = lengthPattern.matcher(message);
                    Intrinsics.checkNotNullExpressionValue(lengthMatcher, "matcher(...)");
                    RegexMatch lengthMatch = !lengthMatcher.matches() ? null : new RegexMatch(lengthMatcher, message);
                    if (lengthMatch != null) {
                        return getLocalizedString(context, R.string.error_field_length, localizeField(context, (String) ((MatchGroups) lengthMatch.groups()).get(1)), ((MatchGroups) lengthMatch.groups()).get(2), ((MatchGroups) lengthMatch.groups()).get(3));
                    }
                    // A VALIDATION_ERROR message matching no known form ends here and never
                    // reaches the code switch below.
                    return getLocalizedString(context, R.string.error_invalid_request);
            }
        }
        // A null errorName fails here, before the string switch would dereference it.
        Intrinsics.checkNotNullParameter(code, "code");
        // 0 marks the absence of a mapping, since Android never assigns 0 as a resource id.
        int resId = 0;
        switch (code) {
            case "UNAUTHENTICATED":
                resId = R.string.error_sign_in_first;
                break;
            case "INVALID_PROOF":
                resId = R.string.error_proof;
                break;
            case "INVALID_REQUEST":
                resId = R.string.error_invalid_request;
                break;
            case "CHECK_FAILED":
                resId = R.string.error_check_failed;
                break;
            case "PROTOCOL_UNSUPPORTED":
            // These five codes share one gateway message.
            case "GATEWAY_UNAVAILABLE":
            case "APP_UPDATE_REQUIRED":
            case "LINK_DEVICE":
            case "LOCATION_UNKNOWN":
                resId = R.string.error_gateway_unavailable;
                break;
            case "DEVICE_LIMIT_REACHED":
                resId = R.string.error_device_limit;
                break;
            case "SUBSCRIPTION_UNASSIGNED":
            case "REGISTRATION_CLOSED":
                resId = R.string.error_subscription_unassigned;
                break;
            case "SUBSCRIPTION_SUSPENDED":
            case "ACCOUNT_SUSPENDED":
                resId = R.string.error_account_suspended;
                break;
            case "RATE_LIMITED":
                resId = R.string.error_rate_limited;
                break;
            case "KEY_ALREADY_ENROLLED":
                resId = R.string.error_key_enrolled;
                break;
            case "INVALID_CHALLENGE":
                resId = R.string.error_challenge;
                break;
            case "EMAIL_NOT_ALLOWED":
                resId = R.string.error_email_not_allowed;
                break;
            case "ACCOUNT_NOT_FOUND":
                resId = R.string.error_account_not_found;
                break;
            case "SESSION_EXPIRED":
                resId = R.string.error_session_expired;
                break;
            case "NOT_FOUND":
                resId = R.string.error_not_found;
                break;
            case "EMAIL_FAILED":
                resId = R.string.error_email_failed;
                break;
            case "HTTPS_REQUIRED":
                resId = R.string.error_https;
                break;
            case "FEEDBACK_LIMIT":
                resId = R.string.error_feedback_limit;
                break;
            case "SUBSCRIPTION_EXPIRED":
                resId = R.string.error_subscription_expired;
                break;
            case "CODE_EXPIRED":
                resId = R.string.error_code_expired;
                break;
            case "SUBSCRIPTION_EXHAUSTED":
                resId = R.string.error_subscription_exhausted;
                break;
            case "GATEWAY_PINNED":
                resId = R.string.error_gateway_pinned;
                break;
            case "TOO_MANY_CODES":
                resId = R.string.error_too_many_codes;
                break;
            case "ADDRESS_POOL_EXHAUSTED":
                resId = R.string.error_address_pool;
                break;
            case "INVALID_CREDENTIALS":
                resId = R.string.error_invalid_credentials;
                break;
            case "CODE_TOO_SOON":
                resId = R.string.error_code_too_soon;
                break;
            case "EMAIL_UNAVAILABLE":
                resId = R.string.error_email_unavailable;
                break;
            case "TRIAL_USED":
                resId = R.string.error_trial_used;
                break;
            case "DEVICE_REVOKED":
                resId = R.string.error_device_revoked;
                break;
            case "INVALID_CODE":
                resId = R.string.error_invalid_code;
                break;
            case "INVALID_KEY":
                resId = R.string.error_key;
                break;
            case "FORBIDDEN":
            case "CSRF_REJECTED":
            case "ORIGIN_FORBIDDEN":
                resId = R.string.error_forbidden;
                break;
            case "PASSWORD_REQUIRED":
                resId = R.string.error_password_required;
                break;
            case "INVALID_PASSWORD":
                resId = R.string.error_current_password;
                break;
            case "USE_PASSWORD":
                resId = R.string.error_use_password;
                break;
        }
        // An unmapped code shows the generic service message with the exception's status filled
        // in.
        return resId != 0 ? getLocalizedString(context, resId) : getLocalizedString(context, R.string.error_service_status, serverException.status);
    }

    /**
     * Lower-cases with Locale.ROOT and maps the known field names to localized labels; the id
     * fields are matched with or without the space. An unknown name is returned in its original
     * casing. Example: "GatewayId" becomes "gatewayid" and maps to field_gateway, while "Phone"
     * comes back as "Phone".
     */
    public static String localizeField(Context context, String field) {
        String key = field.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(key, "toLowerCase(...)");
        switch (key) {
            case "challenge id":
            case "challengeid":
                return getLocalizedString(context, R.string.field_challenge);
            case "device name":
                return getLocalizedString(context, R.string.field_device_name);
            case "email":
                return getLocalizedString(context, R.string.field_email);
            case "gateway id":
            case "gatewayid":
                return getLocalizedString(context, R.string.field_gateway);
            case "name":
                return getLocalizedString(context, R.string.field_name);
            case "password":
                return getLocalizedString(context, R.string.password);
            case "signature":
                return getLocalizedString(context, R.string.field_signature);
            default:
                return field;
        }
    }

    /**
     * A null json throws InvalidCodeException, which errorMessage shows as
     * invalid_connection_settings. Missing string fields become "" through optString, a missing
     * port becomes -1, and a missing dns array becomes an empty list.
     */
    public static VlessSettings parseServerConfig(JSONObject json) {
        if (json == null) {
            throw new InvalidCodeException(R.string.invalid_connection_settings);
        }
        JSONArray dnsArray = json.optJSONArray("dns");
        List dns;
        if (dnsArray != null) {
            IntRange range = RangesKt.until(0, dnsArray.length());
            ArrayList servers = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
            dns = servers;
            Iterator it = range.iterator();
            while (true) {
                IntProgressionIterator indices = (IntProgressionIterator) it;
                if (!indices.hasNext()) {
                    break;
                }
                // Each dns entry is read as text at its index, so the list keeps the server's
                // order.
                servers.add(dnsArray.optString(indices.nextInt()));
            }
        } else {
            dns = EmptyList.INSTANCE;
        }
        String address = json.optString("address");
        Intrinsics.checkNotNullExpressionValue(address, "optString(...)");
        int port = json.optInt("port", -1);
        String id = json.optString("id");
        Intrinsics.checkNotNullExpressionValue(id, "optString(...)");
        String flow = json.optString("flow");
        Intrinsics.checkNotNullExpressionValue(flow, "optString(...)");
        String security = json.optString("security");
        Intrinsics.checkNotNullExpressionValue(security, "optString(...)");
        String serverName = json.optString("serverName");
        Intrinsics.checkNotNullExpressionValue(serverName, "optString(...)");
        String publicKey = json.optString("publicKey");
        Intrinsics.checkNotNullExpressionValue(publicKey, "optString(...)");
        // Only an absent key selects the default "x"; a present empty shortId stays empty.
        String shortId = json.has("shortId") ? json.optString("shortId") : "x";
        Intrinsics.checkNotNull(shortId);
        String fingerprint = json.optString("fingerprint");
        Intrinsics.checkNotNullExpressionValue(fingerprint, "optString(...)");
        return new VlessSettings(address, port, id, flow, security, serverName, publicKey, shortId, fingerprint, dns);
    }

    /**
     * Returns the object held by StateHolder.sharedBackoff, cast to StateHolder.
     */
    public static StateHolder instance() {
        return (StateHolder) StateHolder.sharedBackoff.getValue();
    }

    /**
     * Behaviour depends on currentTheme. For any theme other than the darkTheme instance, every
     * colour is mixed 20% toward opaque black with rounding, so 0xFFFFFFFF becomes 0xFFCCCCCC,
     * because (0 - 255) * 0.2 + 255 = 204. For darkTheme, only a colour exactly equal to accent is
     * swapped for accentText; every other colour is returned unchanged.
     */
    public static int remapColor(int color) {
        Theme theme = currentTheme;
        if (theme != darkTheme) {
            return mixColorsRgb(color, -16777216, 0.2f);
        }
        int remapFrom = theme.accent;
        return color == remapFrom ? theme.accentText : color;
    }

    /**
     * A stored "id" or "en" wins. Otherwise the first system locale decides: "id" or "in" gives
     * "id", since Java has long reported Indonesian with the legacy code "in", and any other
     * language gives "en". The system resources are read, so the app's own locale override does
     * not feed back into this choice.
     */
    public static String getAppLanguage(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        String stored = EndpointHelper.prefsInstance.getPrefs(context).getString("language", null);
        LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
        // An empty system locale list falls back to the JVM default locale.
        Locale locale = locales.isEmpty() ? Locale.getDefault() : locales.get(0);
        Intrinsics.checkNotNullExpressionValue(locale, "let(...)");
        if (Intrinsics.areEqual(stored, "id") || Intrinsics.areEqual(stored, "en")) {
            return stored;
        }
        String language = locale.getLanguage();
        Intrinsics.checkNotNullExpressionValue(language, "getLanguage(...)");
        String code = language.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(code, "toLowerCase(...)");
        return (code.equals("id") || code.equals("in")) ? "id" : "en";
    }

    /**
     * Turns the two-letter choice into a full tag, id-ID or en-US, for localizedContext.
     */
    public static Locale getLocale(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Locale locale = Locale.forLanguageTag(Intrinsics.areEqual(getAppLanguage(context), "id") ? "id-ID" : "en-US");
        Intrinsics.checkNotNullExpressionValue(locale, "forLanguageTag(...)");
        return locale;
    }

    /**
     * Exact, case-sensitive comparison: "Connected" or any unknown text counts as DISCONNECTED.
     * status must be non-null.
     */
    public static ConnectionLook parseStatus(String status) {
        if (status.equals("connected")) {
            return ConnectionLook.CONNECTED;
        }
        if (status.equals("connecting")) {
            return ConnectionLook.CONNECTING;
        }
        return ConnectionLook.DISCONNECTED;
    }

    /**
     * Decides the managed state in order. A current state that is already systemManaged is kept as
     * is. SYSTEM creates ManagedState(true, lockdown), with lockdown taken from current or
     * fallback. RESTART always returns fallback. Other actions keep an existing current; with no
     * current, CONNECT gives ManagedState(false, false) and anything else gives fallback. Example:
     * current with lockdown true and action SYSTEM gives ManagedState(true, true).
     */
    public static ManagedState mergeState(ManagedState current, VpnAction vpnAction, ManagedState fallback) {
        if (current != null && current.systemManaged) {
            return current;
        }
        VpnAction system = VpnAction.SYSTEM;
        boolean lockdown = false;
        if (vpnAction == system) {
            // fallback.lockdown is read whenever current is null or has no lockdown, so fallback
            // must be non-null on this path.
            if ((current != null && current.lockdown) || fallback.lockdown) {
                lockdown = true;
            }
            return new ManagedState(true, lockdown);
        }
        if (vpnAction != VpnAction.RESTART) {
            if (current != null) {
                return current;
            }
            if (vpnAction == VpnAction.CONNECT) {
                return new ManagedState(false, false);
            }
        }
        return fallback;
    }

    /**
     * Same channel blend as mixColors but rounded instead of truncated; remapColor uses it for the
     * non-dark themes.
     */
    public static int mixColorsRgb(int from, int to, float fraction) {
        int alpha = interpolateChannelClamped(from, to, fraction, 24);
        return interpolateChannelClamped(from, to, fraction, 0) | (alpha << 24) | (interpolateChannelClamped(from, to, fraction, 16) << 16) | (interpolateChannelClamped(from, to, fraction, 8) << 8);
    }

    public static final int interpolateChannelClamped(int from, int to, float fraction, int shift) {
        int start = (from >> shift) & 255;
        // roundToInt rounds halves upward, so 127.5 becomes 128, where interpolateChannel's cast
        // gives 127.
        return MathKt.roundToInt((((to >> shift) & 255) - start) * fraction + start) & 255;
    }

    /**
     * Needs both keys to hold JSON numbers, so a string such as "12.5" is rejected. The values
     * must lie in -90..90 and -180..180, otherwise the result is null. The MAX_VALUE checks reject
     * infinities, and NaN fails every comparison.
     */
    public static MapSpot parseLatLon(JSONObject json) {
        if (json.has("lat") && json.has("lon")) {
            Object lat = json.opt("lat");
            Number latNumber;
            if (lat instanceof Number) {
                latNumber = (Number) lat;
            } else {
                latNumber = null;
            }
            if (latNumber != null) {
                Object lon = json.opt("lon");
                Number lonNumber;
                if (lon instanceof Number) {
                    lonNumber = (Number) lon;
                } else {
                    lonNumber = null;
                }
                if (lonNumber != null) {
                    double latitude = latNumber.doubleValue();
                    double longitude = lonNumber.doubleValue();
                    if (Math.abs(latitude) <= Double.MAX_VALUE && Math.abs(longitude) <= Double.MAX_VALUE && -90.0d <= latitude && latitude <= 90.0d && -180.0d <= longitude && longitude <= 180.0d) {
                        return new MapSpot(latitude, longitude);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Moves the vault from source to target and returns the store to use. If source has no vault,
     * source leftovers are deleted and target is used. If target already holds a readable vault,
     * target wins. Otherwise source is read, written to target and read back; any read error,
     * write error or mismatch keeps source and deletes the partial target copy. A failed source
     * deletion is only reported through actionFunction and never changes the result.
     */
    public static SecureStore migrateVault(SecureStore source, SecureStore target, kotlin.jvm.functions.Function1 actionFunction) {
        if (!source.context.getSharedPreferences(source.prefsName, Context.MODE_PRIVATE).contains("vault")) {
            source.deleteVault();
            return target;
        }
        // A target vault that exists but reads as null or throws falls through and is overwritten
        // by the copy below.
        if (target.context.getSharedPreferences(target.prefsName, Context.MODE_PRIVATE).contains("vault")) {
            boolean readable = false;
            try {
                if (target.readVault() != null) {
                    readable = true;
                }
            } catch (Exception ignored) {
            }
            if (readable) {
                if (!source.deleteVault()) {
                    actionFunction.invoke("vault move: previous vault not deleted yet");
                }
                return target;
            }
        }
        String contents;
        try {
            contents = source.readVault();
        } catch (Exception e) {
            actionFunction.invoke("vault move: previous vault unreadable (" + e.getClass().getSimpleName() + ")");
            return source;
        }
        // A source that reads as null copies nothing; target is returned and source is left in
        // place.
        if (contents != null) {
            try {
                target.writeVault(contents);
                // Reading back before deleting source means the data always has at least one good
                // copy.
                if (!Intrinsics.areEqual(target.readVault(), contents)) {
                    throw new IllegalStateException("copy differs");
                }
            } catch (Exception e2) {
                actionFunction.invoke("vault move failed (" + e2.getClass().getSimpleName() + ")");
                // The partial copy is removed so that a later run does not find it and treat
                // target as the vault to keep.
                target.deleteVault();
                return source;
            }
            if (!source.deleteVault()) {
                actionFunction.invoke("vault move: previous vault not deleted yet");
            }
        }
        return target;
    }

    /**
     * Builds one day's stats only when day and version match the EventBatcher patterns; otherwise
     * it returns null. Counts are capped at 10000 and connected time is clamped to 0..86,400,000
     * ms, one day. Malformed failure keys are counted under "other:other". Unknown drop names fold
     * into OTHER, and names that map to the same category have their counts summed.
     */
    public static ConnectionStats parseDailyStats(JSONObject json) {
        String version = null;
        String day = json.optString("day");
        Intrinsics.checkNotNull(day);
        if (!EventBatcher.DATE_PATTERN.matches(day)) {
            day = null;
        }
        if (day != null) {
            String rawVersion = json.optString("version");
            Intrinsics.checkNotNull(rawVersion);
            if (EventBatcher.VERSION_PATTERN.matches(rawVersion)) {
                version = rawVersion;
            }
            if (version != null) {
                ConnectionStats connectionStats = new ConnectionStats(day, version);
                readScaledPair(json, "attempts", connectionStats.attempts);
                readScaledPair(json, "successes", connectionStats.successes);
                readScaledArray(json, "connectMs", connectionStats.connectMs);
                readScaledArray(json, "recoveries", connectionStats.recoveries);
                JSONObject failures = json.optJSONObject("failures");
                if (failures != null) {
                    Iterator<String> keys = failures.keys();
                    Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
                    while (keys.hasNext()) {
                        String next = keys.next();
                        // Replays each failure key count times through recordFailure, with the
                        // count capped at 10000, so a count of 3 adds three records. The split and
                        // the stage lookup are redone on every pass.
                        for (int i = 0; i < RangesKt.coerceAtMost(failures.optInt(next), 10000); i++) {
                            Intrinsics.checkNotNull(next);
                            // Splits on every ':' with no limit, so "stage:a:b" gives three parts
                            // and is recorded as "other:other".
                            List split = StringsKt.split(next, new char[]{':'}, false, 0);
                            String stageName = (String) CollectionsKt.getOrNull(split, 0);
                            ActionType actionType = null;
                            if (stageName != null) {
                                ActionType[] values = ActionType.values();
                                int length = values.length;
                                int index = 0;
                                while (true) {
                                    if (index >= length) {
                                        break;
                                    }
                                    ActionType candidate = values[index];
                                    String candidateName = candidate.name().toLowerCase(Locale.ROOT);
                                    Intrinsics.checkNotNullExpressionValue(candidateName, "toLowerCase(...)");
                                    if (candidateName.equals(stageName)) {
                                        actionType = candidate;
                                        break;
                                    }
                                    index++;
                                }
                            }
                            String detail = (String) CollectionsKt.getOrNull(split, 1);
                            if (detail != null) {
                                detail = LogSanitizer.sanitize(detail);
                            }
                            // The recorded key is rebuilt from the enum name and the sanitized
                            // detail; a detail the sanitizer rejects also gives "other:other".
                            connectionStats.recordFailure((split.size() != 2 || actionType == null || detail == null) ? "other:other" : actionType.name().toLowerCase(Locale.ROOT) + ":" + detail);
                        }
                    }
                }
                JSONObject drops = json.optJSONObject("drops");
                if (drops != null) {
                    Iterator<String> dropNames = drops.keys();
                    Intrinsics.checkNotNullExpressionValue(dropNames, "keys(...)");
                    while (dropNames.hasNext()) {
                        String dropName = dropNames.next();
                        ErrorCategory[] categories = ErrorCategory.values();
                        int categoryCount = categories.length;
                        int index = 0;
                        ErrorCategory errorCategory = null;
                        while (true) {
                            if (index >= categoryCount) {
                                break;
                            }
                            ErrorCategory candidate = categories[index];
                            String categoryName = candidate.name().toLowerCase(Locale.ROOT);
                            Intrinsics.checkNotNullExpressionValue(categoryName, "toLowerCase(...)");
                            if (categoryName.equals(dropName)) {
                                errorCategory = candidate;
                                break;
                            }
                            index++;
                        }
                        if (errorCategory == null) {
                            errorCategory = ErrorCategory.OTHER;
                        }
                        // The current count is read before adding, so several names that fall into
                        // one category accumulate. Example: unknown names with counts 3 and 4 both
                        // land on OTHER's key, which ends at 7; each count is capped, the sum is
                        // not.
                        String dropKey = errorCategory.key();
                        String lookupKey = errorCategory.key();
                        LinkedHashMap dropCounts = connectionStats.drops;
                        Integer previous = (Integer) dropCounts.get(lookupKey);
                        int previousCount = previous != null ? previous.intValue() : 0;
                        dropCounts.put(dropKey, RangesKt.coerceAtMost(drops.optInt(dropName), 10000) + previousCount);
                    }
                }
                connectionStats.gaveUp = RangesKt.coerceAtMost(json.optInt("gaveUp"), 10000);
                connectionStats.userDisconnects = RangesKt.coerceAtMost(json.optInt("userDisconnects"), 10000);
                // connectedMs is used when present; otherwise connectedMinutes is converted, so 90
                // minutes give 5,400,000 ms. Both are clamped to one day.
                connectionStats.connectedMs = RangesKt.coerceIn(json.has("connectedMs") ? json.optLong("connectedMs") : json.optLong("connectedMinutes") * 60000, 0L, 86400000L);
                return connectionStats;
            }
        }
        return null;
    }

    /**
     * Returns null unless "at" parses as an ISO instant and "event" equals a lower-cased
     * SessionEventType name. origin, stage, reason and net are matched the same way but become
     * null when unmatched instead of rejecting the event. Empty free-text fields are turned into
     * null before sanitizing, and ms, when present, is clamped to 0..100,000,000.
     */
    public static ConnectionEvent parseEvent(JSONObject json) {
        SessionEventType sessionEventType;
        ConnectSource connectSource;
        ActionType actionType;
        ErrorCategory errorCategory;
        NetworkType networkType;
        long epochMilli;
        try {
            // getString throws for a missing "at", and that is caught here like a parse error.
            epochMilli = Instant.parse(json.getString("at")).toEpochMilli();
        } catch (Exception ignored) {
            return null;
        }
        String eventName = json.optString("event");
        SessionEventType[] types = SessionEventType.values();
        int typeCount = types.length;
        int typeIndex = 0;
        while (true) {
            // The explicit null matters: without it the variable would still hold the last
            // constant tried when nothing matched.
            if (typeIndex >= typeCount) {
                sessionEventType = null;
                break;
            }
            sessionEventType = types[typeIndex];
            String typeName = sessionEventType.name().toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(typeName, "toLowerCase(...)");
            if (typeName.equals(eventName)) {
                break;
            }
            typeIndex++;
        }
        if (sessionEventType == null) {
            return null;
        }
        String origin = json.optString("origin");
        ConnectSource[] sources = ConnectSource.values();
        int sourceCount = sources.length;
        int sourceIndex = 0;
        while (true) {
            if (sourceIndex >= sourceCount) {
                connectSource = null;
                break;
            }
            connectSource = sources[sourceIndex];
            String sourceName = connectSource.name().toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(sourceName, "toLowerCase(...)");
            if (sourceName.equals(origin)) {
                break;
            }
            sourceIndex++;
        }
        String stage = json.optString("stage");
        ActionType[] stages = ActionType.values();
        int stageCount = stages.length;
        int stageIndex = 0;
        while (true) {
            if (stageIndex >= stageCount) {
                actionType = null;
                break;
            }
            actionType = stages[stageIndex];
            String stageName = actionType.name().toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(stageName, "toLowerCase(...)");
            if (stageName.equals(stage)) {
                break;
            }
            stageIndex++;
        }
        String code = json.optString("code");
        // An empty code becomes null before sanitizing, so it is stored as absent rather than as
        // empty text.
        String sanitizedCode = LogSanitizer.sanitize(code.length() == 0 ? null : code);
        String reason = json.optString("reason");
        ErrorCategory[] categories = ErrorCategory.values();
        int categoryCount = categories.length;
        int categoryIndex = 0;
        while (true) {
            if (categoryIndex >= categoryCount) {
                errorCategory = null;
                break;
            }
            errorCategory = categories[categoryIndex];
            String categoryName = errorCategory.name().toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(categoryName, "toLowerCase(...)");
            if (categoryName.equals(reason)) {
                break;
            }
            categoryIndex++;
        }
        // has() tells an absent ms, which stays null, apart from a present 0.
        Long duration = json.has("ms") ? Long.valueOf(RangesKt.coerceIn(json.optLong("ms"), 0L, 100000000L)) : null;
        String location = json.optString("location");
        String sanitizedLocation = LogSanitizer.sanitize(location.length() == 0 ? null : location);
        String server = json.optString("server");
        String sanitizedServer = LogSanitizer.sanitize(server.length() == 0 ? null : server);
        String net = json.optString("net");
        NetworkType[] networkTypes = NetworkType.values();
        int networkTypeCount = networkTypes.length;
        int networkTypeIndex = 0;
        while (true) {
            if (networkTypeIndex >= networkTypeCount) {
                networkType = null;
                break;
            }
            networkType = networkTypes[networkTypeIndex];
            String networkTypeName = networkType.name().toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(networkTypeName, "toLowerCase(...)");
            if (networkTypeName.equals(net)) {
                break;
            }
            networkTypeIndex++;
        }
        return new ConnectionEvent(epochMilli, sessionEventType, connectSource, actionType, sanitizedCode, errorCategory, duration, sanitizedLocation, sanitizedServer, networkType);
    }

    /**
     * Parses one probe result of at most 512 characters; longer text, or any missing or mistyped
     * required field, gives null because exceptions are swallowed. status is matched against each
     * ProbeStatus value, and an unknown one becomes INVALID. The result is accepted only with
     * non-negative epoch and elapsedMs, endpoint 0 or 1, and, when the status resolves to OK, an
     * httpStatus of exactly 204. Example: OK with httpStatus 200 gives null.
     */
    public static ProbeResult parseTelemetry(String text) {
        try {
            // The length is checked before the JSON is parsed, which bounds the work done on large
            // input.
            if (text.length() <= 512) {
                JSONObject json = new JSONObject(text);
                long epoch = json.getLong("epoch");
                int endpoint = json.getInt("endpoint");
                long elapsedMs = json.getLong("elapsedMs");
                String status = json.getString("status");
                Intrinsics.checkNotNullExpressionValue(status, "getString(...)");
                Iterator it = ProbeStatus.entries.iterator();
                Object found;
                do {
                    if (!it.hasNext()) {
                        found = null;
                        break;
                    }
                    found = it.next();
                } while (!Intrinsics.areEqual(((ProbeStatus) found).value, status));
                ProbeStatus probeStatus = (ProbeStatus) found;
                ProbeStatus resolved = probeStatus == null ? ProbeStatus.INVALID : probeStatus;
                if (epoch >= 0 && endpoint >= 0 && endpoint < 2 && elapsedMs >= 0 && (resolved != ProbeStatus.OK || json.optInt("httpStatus") == 204)) {
                    return new ProbeResult(epoch, endpoint, resolved, elapsedMs);
                }
                return null;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable passes unchanged, checked
        // or not. The RuntimeException return type lets callers write throw rethrow(th), so the
        // compiler sees that the path ends.
        throw (T) thrown;
    }
}
