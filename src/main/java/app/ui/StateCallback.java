package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * The update download's progress callback (downloaded, total bytes): each call makes a new
 * DownloadProgress the holder's state, under the holder's lock, and dispatches it on the main thread.
 * next is the ref UiTask hands over with it; nothing here reads it, so it is not kept.
 */
public final class StateCallback implements Function2 {
    public final StateHolder holder;
    public final UpdateInfo info;

    public StateCallback(Object next, StateHolder holder, UpdateInfo info) {
        this.holder = holder;
        this.info = info;
    }

    @Override
    public final Object invoke(Object downloaded, Object total) {
        StateHolder holder = this.holder;
        DownloadProgress state = new DownloadProgress(this.info, ((Number) downloaded).longValue(), ((Number) total).longValue());
        synchronized (holder) {
            holder.state = state;
        }
        holder.mainThread.invoke(new MainUiTask(holder, state, 9));
        return Unit.INSTANCE;
    }
}
