/*
 * An immutable record of one probe: the engine epoch it belongs to, an endpoint index, its
 * ProbeStatus and the elapsed milliseconds, with equality over all four.
 */
package app.ui;

public final class ProbeResult {
    public final long engineEpoch;
    public final int endpoint;
    public final ProbeStatus status;
    public final long elapsedMs;

    public ProbeResult(long engineEpoch, int endpoint, ProbeStatus status, long elapsedMs) {
        this.engineEpoch = engineEpoch;
        this.endpoint = endpoint;
        this.status = status;
        this.elapsedMs = elapsedMs;
    }
    @Override public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ProbeResult)) return false;
        ProbeResult probeResult = (ProbeResult) obj;
        if (engineEpoch != probeResult.engineEpoch) return false;
        if (endpoint != probeResult.endpoint) return false;
        // status is compared by reference here, not with equals.
        if (status != probeResult.status) return false;
        if (elapsedMs != probeResult.elapsedMs) return false;
        return true;
    }
    @Override public int hashCode() {
        int epochHash = Long.hashCode(engineEpoch) * 31;
        // The hash folds the fields in order with factor 31: ((h(engineEpoch) × 31 + endpoint) ×
        // 31 + h(status)) × 31 + h(elapsedMs).
        return Long.hashCode(elapsedMs) + ((status.hashCode() + ((epochHash + Integer.hashCode(endpoint)) * 31)) * 31);
    }
    @Override public String toString() {
        long epoch = engineEpoch;
        int endpointIndex = endpoint;
        ProbeStatus probeStatus = status;
        long elapsed = elapsedMs;
        StringBuilder sb = new StringBuilder();
        sb.append("Probe(engineEpoch=");
        sb.append(epoch);
        sb.append(", endpoint=");
        sb.append(endpointIndex);
        sb.append(", status=");
        sb.append(probeStatus);
        sb.append(", elapsedMs=");
        sb.append(elapsed);
        sb.append(")");
        return sb.toString();
    }
}
