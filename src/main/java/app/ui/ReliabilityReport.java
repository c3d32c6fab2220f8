package app.ui;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A snapshot of the reliability store for the diagnostics report (StatusLoader builds it):
 * the recent events as JSON, today's counters, whether recovery gave up, the seconds since the
 * drop, the drop's reason and detail, the location of the last failed attempt, the failure and
 * retry counts, the last health status and the seconds since it was stored.
 */
public final class ReliabilityReport {
    public final ArrayList events;
    public final JSONObject counters;
    public final boolean reconnecting;
    public final Long connectedSec;
    public final String lastError;
    public final String server;
    public final String location;
    public final int renewFailed;
    public final int renewOk;
    public final String health;
    public final Long healthAgoSec;

    public ReliabilityReport(ArrayList events, JSONObject counters, boolean reconnecting, Long connectedSec,
            String lastError, String server, String location, int renewFailed, int renewOk, String health,
            Long healthAgoSec) {
        this.events = events;
        this.counters = counters;
        this.reconnecting = reconnecting;
        this.connectedSec = connectedSec;
        this.lastError = lastError;
        this.server = server;
        this.location = location;
        this.renewFailed = renewFailed;
        this.renewOk = renewOk;
        this.health = health;
        this.healthAgoSec = healthAgoSec;
    }
}
