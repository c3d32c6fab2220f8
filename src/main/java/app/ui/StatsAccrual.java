package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Adds to the day's ConnectionStats it is given. Kind 0 counts one recovery of ms in the bucket of
 * its duration against EventBatcher.flushDelays (EventBatcher.withToday); kind 1 credits ms of
 * connected time (EventBatcher accrueElapsedByDay, one call per day slice).
 */
public final class StatsAccrual implements Function1 {
    public final long ms;
    public final int kind;

    public StatsAccrual(long ms, int kind) {
        this.ms = ms;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        ConnectionStats stats = (ConnectionStats) obj;
        switch (this.kind) {
            case 0:
                stats.recoveries[EndpointHelper.findBucketIndex(this.ms, EventBatcher.flushDelays)]++;
                break;
            default:
                stats.connectedMs += this.ms;
                break;
        }
        return Unit.INSTANCE;
    }
}
