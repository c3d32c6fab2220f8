package app.ui;

import java.util.concurrent.CountDownLatch;

/**
 * A key with a result string that is set from another thread; {@code ready}
 * is a one-shot latch for waiting on it.
 */
public final class LazyResult {

    /**
     * volatile, so a thread reading without waiting on the latch still sees the latest written
     * value.
     */
    public volatile String result;

    public final String key;

    public final CountDownLatch ready;

    public LazyResult(String key) {
        this.key = key;
        this.ready = new CountDownLatch(1);
    }
}
