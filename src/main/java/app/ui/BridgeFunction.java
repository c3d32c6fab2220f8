/*
 * Adapts four single-argument operations to a Kotlin Function1, picking one by the variant fixed
 * at construction and applying it to the bound receiver. Variant 0 fetches an auth challenge for a
 * token and solves it. Variant 1 and the default branch format a number through MainActivity, and
 * variant 2 turns a location id into a display name. invoke casts the receiver without checking,
 * so its type must match the variant. format is a second entry point into invoke.
 */
package app.ui;

import com.talvenia.app.MainActivity;

import java.util.Iterator;
import java.util.Set;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class BridgeFunction extends FunctionReferenceImpl implements Function1 {
    public final int variant;

    /**
     * variant selects the branch in invoke and fixes the receiver type that branch expects:
     * AccountClient for 0, MainActivity for any other value.
     */
    public BridgeFunction(int arity, Object receiver, Class owner, String name, String signature, int variant) {
        super(arity, receiver, owner, name, signature, 0);
        this.variant = variant;
    }

    // The chart views call this function under the name format.
    public final Object format(Object obj) {
        return invoke(obj);
    }

    @Override
    public final Object invoke(Object obj) {
        int variant = this.variant;
        Object receiver = this.receiver;
        switch (variant) {
            case 0:
                String token = (String) obj;
                Intrinsics.checkNotNullParameter(token, "p0");
                AccountClient client = (AccountClient) receiver;
                client.getClass();
                // Any exception from the request or from solving the challenge yields null instead
                // of propagating, so callers must handle a null result.
                try {
                    return VpnUtils.solveChallenge(client.request("/auth/challenge", "GET", null, token));
                } catch (Exception ignored) {
                    return null;
                }
            case 1:
                long bytes = ((Number) obj).longValue();
                MainActivity mainActivity = (MainActivity) receiver;
                return mainActivity.formatBytes(bytes);
            case 2:
                String id = (String) obj;
                Intrinsics.checkNotNullParameter(id, "p0");
                MainActivity locationsActivity = (MainActivity) receiver;
                // Linear search over the filtered locations for the first entry whose id equals
                // the argument. found stays null when nothing matches.
                Iterator it = locationsActivity.filterVlessRealityLocations().iterator();
                Object found;
                while (true) {
                    if (!it.hasNext()) {
                        found = null;
                        break;
                    }
                    found = it.next();
                    if (Intrinsics.areEqual(((JSONObject) found).optString("id"), id)) {
                        break;
                    }
                }
                JSONObject location = (JSONObject) found;
                String name;
                // Fallback order is the trimmed city, then the trimmed name, then the raw id. For
                // example, city "  " and name "Oslo" gives "Oslo", and both blank gives the id.
                if (location != null) {
                    Set states = ReportBuilder.connectionStates;
                    String city = location.optString("city");
                    Intrinsics.checkNotNullExpressionValue(city, "optString(...)");
                    name = StringsKt.trim(city).toString();
                    if (StringsKt.isBlank(name)) {
                        String locationName = location.optString("name");
                        Intrinsics.checkNotNullExpressionValue(locationName, "optString(...)");
                        name = StringsKt.trim(locationName).toString();
                    }
                    if (StringsKt.isBlank(name)) {
                        name = location.optString("id");
                        Intrinsics.checkNotNullExpressionValue(name, "optString(...)");
                    }
                } else {
                    // Ids missing from the filtered list are resolved from the location_names
                    // preference string through EndpointHelper.displayName.
                    name = EndpointHelper.displayName(EndpointHelper.prefsInstance.getPrefs(locationsActivity).getString("location_names", null), id);
                }
                return name;
            default:
                // Any variant other than 0, 1 or 2 formats its argument as a count.
                long count = ((Number) obj).longValue();
                MainActivity countActivity = (MainActivity) receiver;
                return countActivity.formatCount(count);
        }
    }
}
