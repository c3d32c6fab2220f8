package app.ui;

import java.util.Set;

public abstract class ConnectionStatus {
    /** Server error codes that another location may not have: a connect is worth retrying elsewhere. */
    public static final Set retryableErrors = kotlin.collections.SetsKt.setOf(new String[]{"GATEWAY_UNAVAILABLE", "LOCATION_UNKNOWN",
            "ADDRESS_POOL_EXHAUSTED", "NO_LINK_SERVERS"});

    /**
     * The location a failed or failing connect was for (statusDetail), while not connected and
     * while the customer has not picked another one since; null otherwise. The home screen then
     * offers to switch to another location.
     */
    public static String resolveSubtitle(String status, String statusDetail, String chosenLocation) {
        if (status.equals("connected") || statusDetail == null || kotlin.text.StringsKt.isBlank(statusDetail)) {
            return null;
        }
        if (chosenLocation != null && !chosenLocation.equals(statusDetail)) {
            return null;
        }
        return statusDetail;
    }
}
