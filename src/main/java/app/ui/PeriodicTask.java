package app.ui;

import android.os.SystemClock;

import com.talvenia.app.ConnectionService;
import com.talvenia.app.MainActivity;

import java.util.NoSuchElementException;

import app.core.SampleWindow;
import kotlin.Pair;
import kotlin.collections.ArrayDeque;

/**
 * Once-a-second refresh of the main screen: connection state, speed samples
 * over the last minute, periodic fetches and probes. Reschedules itself on the
 * activity's handler.
 */
public final class PeriodicTask implements Runnable {
    public final MainActivity activity;

    public PeriodicTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity.refreshLocationCache(this.activity, null, null, 7);
        this.activity.updateConnectionState(false);
        MainActivity current = this.activity;
        // Speed is sampled only while signed in and in screen mode 0. Otherwise the last reading
        // is dropped, so no speed spans the gap.
        if (!current.signedIn || current.screenMode != 0) {
            MainActivity.speedSampler.api = null;
        } else if (current.statsLayout != null) {
            String state = ConnectionService.state;
            if (state.equals("connected")) {
                ServiceBundle sampler = MainActivity.speedSampler;
                SampleWindow window = (SampleWindow) sampler.store;
                Reading snapshot = (Reading) ((InfoProvider) sampler.context).invoke();
                Reading previous = (Reading) sampler.api;
                // A previous reading older than 2.5 s is not used for the speed.
                if (previous == null || snapshot.atMs - previous.atMs > 2500L) {
                    previous = null;
                }
                // The new reading is kept even when it was too old to use, and becomes the next
                // baseline.
                sampler.api = snapshot;
                long now = snapshot.atMs;
                ArrayDeque samples = (ArrayDeque) window.value;
                // Samples 60 s or older, measured from this reading, are removed. With now at
                // 120000, a sample at 60000 goes and one at 60001 stays.
                while (!samples.isEmpty()) {
                    if (samples.isEmpty()) {
                        throw new NoSuchElementException("ArrayDeque is empty.");
                    }
                    if (now - ((SpeedSample) samples.first()).timeMs < 60000) {
                        break;
                    }
                    samples.removeFirst();
                }
                Pair pair = VpnUtils.computeSpeed(previous, snapshot);
                // When computeSpeed returns null, no sample is added.
                if (pair != null) {
                    long down = ((Number) pair.getFirst()).longValue();
                    long up = ((Number) pair.getSecond()).longValue();
                    SpeedSample speedSample = new SpeedSample(down, up, snapshot.atMs);
                    ArrayDeque recentSamples = (ArrayDeque) window.value;
                    recentSamples.addLast(speedSample);
                    // The oldest samples are dropped from the front until 60 remain.
                    while (recentSamples.size() > 60) {
                        recentSamples.removeFirst();
                    }
                }
                this.activity.updateSpeedOverlay();
            } else {
                // When not connected, both the baseline and the sample window are cleared.
                ServiceBundle sampler = MainActivity.speedSampler;
                sampler.api = null;
                ((ArrayDeque) ((SampleWindow) sampler.store).value).clear();
            }
        }
        // 43,200,000 ms is 12 hours. A lastUpdateCheck of 0 never triggers a fetch here. The
        // time is stamped before the thread starts, so later ticks do not start another fetch.
        if (this.activity.lastUpdateCheck != 0 && SystemClock.elapsedRealtime() - this.activity.lastUpdateCheck >= 43200000) {
            this.activity.lastUpdateCheck = SystemClock.elapsedRealtime();
            new Thread(new MainActivityTask(this.activity, 7)).start();
        }
        if (this.activity.pendingUpdate != null) {
            this.activity.showUpdateDialog(null);
        }
        // Latencies are probed at most once per 60 s since lastProbeTime.
        if (this.activity.signedIn && this.activity.screenMode == 0 && SystemClock.elapsedRealtime() - this.activity.lastProbeTime >= 60000) {
            this.activity.probeLatencies(false);
        }
        if (this.activity.signedIn && VpnUtils.active) {
            // accountJson is cleared before the screen is rebuilt.
            this.activity.accountJson = null;
            this.activity.rebuildScreen(null);
        }
        if (this.activity.signedIn) {
            this.activity.refreshAccount(false, false);
        }
        current = this.activity;
        if (current.signedIn && current.callbackPending && !current.shouldDeferRefresh()) {
            this.activity.refreshKeepingScroll();
        }
        // The task reschedules itself last, 1000 ms ahead. An exception thrown earlier in run ends
        // the loop.
        this.activity.mainHandler.postDelayed(this, 1000);
    }
}
