/*
 * Hands out recovery tickets and judges the two probe results for each one. nextAttempt issues a
 * Ticket only when a snapshot has a non-captive path on the current network epoch, no ticket is
 * outstanding, and the cooldown and waiting gaps have passed. A ticket stays live only while
 * sequence, engine epoch and network epoch still match, so startCooldown, which bumps sequence,
 * voids any ticket in flight. RECOVER is refused while blocked or once recoveryCount reaches 2.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

/** Decides when to recover the connection from current probe results, with a short confirmation wait. */
public final class RecoveryPolicy {
    public final DeferredTask networkEpoch;
    public long sequence, epoch, cooldownUntil, recoveryBlockedUntil;
    public Ticket current, recovering; public ConnectionContext snapshot; public Long deadline, lastAttemptAt, waitSince, pendingSince; public int recoveryCount, parity;
    public RecoveryPolicy(DeferredTask networkEpoch) { this.networkEpoch = networkEpoch; }
    public final boolean isCurrent(Ticket ticket) { return Intrinsics.areEqual(current, ticket) && isLive(ticket); }
    public final Ticket nextAttempt(long now, boolean degraded) {
        ConnectionContext context = snapshot;
        if (context == null || context.path == null || context.path.captive || current != null || recovering != null
                || context.networkEpoch != ((Number) networkEpoch.invoke()).longValue()) return null;
        // The gap is 60000 ms, or 180000 ms when the caller is not degraded and the last unhealthy
        // result is at least 600000 ms old; for example, lastAttemptAt 0 and now 700000 give
        // 180000.
        long base = !degraded && lastAttemptAt != null && now - lastAttemptAt >= 600000 ? 180000 : 60000;
        long earliest = Math.max(cooldownUntil, deadline == null ? (pendingSince != null ? pendingSince + base : cooldownUntil) : deadline);
        if (now < earliest) return null;
        current = new Ticket(sequence, ++epoch, context.engineEpoch, parity, context.networkEpoch); parity = 1 - parity; return current;
    }
    public final RecoveryState evaluate(Ticket ticket, ProbeResult first, ProbeResult second, long now) {
        // Clearing current and deadline and setting pendingSince to now means the next ticket
        // waits at least the base gap.
        if (!isCurrent(ticket)) return RecoveryState.IGNORED; current = null; pendingSince = now; deadline = null;
        // Healthy means the first probe is OK on the ticket's endpoint, or is ambiguous while the
        // other endpoint's probe is OK.
        boolean healthy = matchesAttempt(ticket, first, ticket.endpoint) && (first.status == ProbeStatus.OK
                || first.status.ambiguous && matchesAttempt(ticket, second, 1 - ticket.endpoint) && second != null && second.status == ProbeStatus.OK);
        if (healthy) { waitSince = null; recoveryCount = 0; return RecoveryState.HEALTHY; }
        lastAttemptAt = now;
        if (!matchesAttempt(ticket, first, ticket.endpoint) || !first.status.ambiguous || !matchesAttempt(ticket, second, 1 - ticket.endpoint)
                || second == null || !second.status.ambiguous) { waitSince = null; return RecoveryState.IGNORED; }
        // The first double-ambiguous result sets the deadline 10000 ms later. For example,
        // waitSince 50000 gives deadline 60000, and only a result at 60000 or later goes on.
        if (waitSince == null || now - waitSince < 10000L) { if (waitSince == null) waitSince = now; deadline = waitSince + 10000L; return RecoveryState.WAIT; }
        waitSince = null; RecoveryState result;
        if (now < recoveryBlockedUntil) result = RecoveryState.COOLDOWN; else if (recoveryCount >= 2) result = RecoveryState.RECOVERY_LIMIT;
        else { recovering = ticket; return RecoveryState.RECOVER; }
        return result;
    }
    public final boolean isLive(Ticket ticket) { return ticket.revision == sequence && snapshot != null && snapshot.engineEpoch == ticket.engineEpoch && snapshot.path != null && !snapshot.path.captive && snapshot.networkEpoch == ticket.networkEpoch && ticket.networkEpoch == ((Number) networkEpoch.invoke()).longValue(); }
    public final void startCooldown(long now) { lastAttemptAt = now; sequence++; current = recovering = null; cooldownUntil = now + 5000L; pendingSince = waitSince = deadline = null; }
    public static boolean matchesAttempt(Ticket ticket, ProbeResult result, int endpoint) { return result != null && result.engineEpoch == ticket.engineEpoch && result.endpoint == endpoint; }
}
