package app.ui;

/**
 * Kind 1 credits ms of connected time to the day's ConnectionStats it is given (EventBatcher
 * accrueElapsedByDay, one call per day slice).
 */
public final class AccrualLambda implements r.l_2 {
    public final long ms;
    public final int kind;

    public AccrualLambda(long ms, int kind) {
        this.ms = ms;
        this.kind = kind;
    }

    @Override
    public final Object b(Object obj) {
        ConnectionStats stats = (ConnectionStats) obj;
        stats.connectedMs += this.ms;
        return h.f_2.c;
    }
}
