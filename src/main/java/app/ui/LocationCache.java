package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The connection service's per-network caches: the location latencies measured on a network
 * (EndpointHelper.readLatencies) and the location last used on a network, by network key.
 */
public final class LocationCache {
    public final Context context;

    public LocationCache(Context context) {
        this.context = context;
    }

    /** Forgets the latencies measured on network {@code networkId}, so they are measured again. */
    public final void resetCache(Long networkId) {
        SharedPreferences prefs = EndpointHelper.prefsInstance.getPrefs(this.context);
        try {
            String stored = prefs.getString("physical_location_latencies_v1", null);
            if (networkId != null && stored != null && new JSONObject(stored).optLong("network", -1L) == networkId) {
                prefs.edit().remove("physical_location_latencies_v1").apply();
            }
        } catch (Exception ignored) {
        }
    }

    /** Remembers the location used on the network with this key; "" forgets it. */
    public final synchronized void cacheLocation(String key, String location) {
        if (kotlin.text.StringsKt.isBlank(key)) {
            return;
        }
        SharedPreferences prefs = EndpointHelper.prefsInstance.getPrefs(this.context);
        try {
            JSONObject cached = new JSONObject(prefs.getString("network_locations", "{}"));
            if (kotlin.text.StringsKt.isBlank(location)) {
                cached.remove(key);
            } else {
                cached.put(key, location);
            }
            prefs.edit().putString("network_locations", cached.toString()).apply();
        } catch (Exception ignored) {
        }
    }
}
