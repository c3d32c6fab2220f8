package app.ui;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads back the network spot that NetworkSpotSaver stores under "network_spot": ip (required),
 * country and coordinates (each optional).
 */
public final class NetworkSpotParser {
    public static final NetworkSpotParser INSTANCE = new NetworkSpotParser();

    /** Throws when ip is missing; the caller treats that as no saved spot. */
    public static Answer parse(JSONObject json) throws JSONException {
        String ip = json.getString("ip");
        String country = json.has("country") ? json.getString("country") : null;
        return new Answer(ip, country, VpnUtils.parseLatLon(json));
    }
}
