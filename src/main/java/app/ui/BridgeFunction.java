package app.ui;

import com.talvenia.app.MainActivity;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * Function object bound to a receiver. Variant 0 solves an auth challenge, 1 formats bytes, 2
 * resolves a location name, and any other variant formats a count.
 */
public final class BridgeFunction extends s.d_2 implements r.l_2 {
    public final int variant;

    public BridgeFunction(int arity, Object receiver, Class owner, String name, String signature, int variant) {
        super(arity, receiver, owner, name, signature);
        this.variant = variant;
    }

    // The chart views call this function under the name format.
    public final Object format(Object obj) {
        return b(obj);
    }

    @Override
    public final Object b(Object obj) {
        int variant = this.variant;
        Object receiver = this.b;
        switch (variant) {
            case 0:
                String token = (String) obj;
                s.f_2.e(token, "p0");
                AccountClient client = (AccountClient) receiver;
                client.getClass();
                try {
                    // Any failure while requesting or solving the challenge returns null instead
                    // of throwing.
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
                s.f_2.e(id, "p0");
                MainActivity locationsActivity = (MainActivity) receiver;
                // Finds the first location whose id matches exactly. With no match, the saved
                // location_names preference is used instead.
                Iterator it = locationsActivity.filterVlessRealityLocations().iterator();
                Object found;
                while (true) {
                    if (!it.hasNext()) {
                        found = null;
                        break;
                    }
                    found = it.next();
                    if (s.f_2.a(((JSONObject) found).optString("id"), id)) {
                        break;
                    }
                }
                JSONObject location = (JSONObject) found;
                String name;
                if (location != null) {
                    Set states = ReportBuilder.connectionStates;
                    String city = location.optString("city");
                    s.f_2.d(city, "optString(...)");
                    // Prefers the city, then the name, then the raw id, falling back in that
                    // order.
                    name = z.h_2.K(city).toString();
                    if (z.h_2.D(name)) {
                        String locationName = location.optString("name");
                        s.f_2.d(locationName, "optString(...)");
                        name = z.h_2.K(locationName).toString();
                    }
                    if (z.h_2.D(name)) {
                        name = location.optString("id");
                        s.f_2.d(name, "optString(...)");
                    }
                } else {
                    // The id is absent from the current list, so the name comes from the stored
                    // name map.
                    name = EndpointHelper.displayName(EndpointHelper.prefsInstance.getPrefs(locationsActivity).getString("location_names", null), id);
                }
                return name;
            default:
                long count = ((Number) obj).longValue();
                MainActivity countActivity = (MainActivity) receiver;
                return countActivity.formatCount(count);
        }
    }
}
