package app.ui;

import java.util.concurrent.LinkedBlockingQueue;

import kotlin.Pair;

/** Runs one race attempt on the executor and reports (index, ok) to the race; a throw is a failure. */
public final class AttemptRunner implements Runnable {
    public final CloseOnce handle;
    public final RaceAttempt attempt;
    public final int index;
    public final LinkedBlockingQueue<Pair<Integer, Boolean>> queue;

    public AttemptRunner(CloseOnce handle, RaceAttempt attempt, int index, LinkedBlockingQueue<Pair<Integer, Boolean>> queue) {
        this.handle = handle;
        this.attempt = attempt;
        this.index = index;
        this.queue = queue;
    }

    @Override
    public final void run() {
        boolean ok;
        try {
            ok = this.attempt.run(this.index, this.handle);
        } catch (Exception e) {
            ok = false;
        }
        this.queue.add(new Pair<>(this.index, ok));
    }
}
