/*
 * Keeps a deque of timestamps tied to the last seen value: a different value clears the deque, and
 * every call trims entries older than thirty minutes from the front.
 */
package app.ui;

import java.util.NoSuchElementException;

import kotlin.collections.ArrayDeque;
import kotlin.jvm.internal.Intrinsics;

public final class RollingSampler {
    public final ArrayDeque samples = new ArrayDeque();
    /**
     * Tells "no value yet" apart from a recorded null, since lastValue alone is null in both
     * cases.
     */
    public boolean hasLastValue;
    public Long lastValue;

    public final void record(Long value, long nowMs) {
        ArrayDeque ringBuffer = this.samples;
        if (!this.hasLastValue || !Intrinsics.areEqual(value, this.lastValue)) {
            this.hasLastValue = true;
            this.lastValue = value;
            ringBuffer.clear();
        }
        // Drop samples older than 30 minutes.
        while (!ringBuffer.isEmpty()) {
            if (ringBuffer.isEmpty()) {
                throw new NoSuchElementException("ArrayDeque is empty.");
            }
            // Stops at the first entry younger than 1,800,000 ms and relies on oldest-first order.
            // At nowMs 2,000,000, an entry at 100,000 is removed.
            if (nowMs - ((Number) ringBuffer.first()).longValue() < 30 * 60 * 1000) {
                return;
            } else {
                ringBuffer.removeFirst();
            }
        }
    }
}
