package app.ui;

import android.content.Context;

/**
 * Kind 0, on VpnHelper.executor: hands a fresh status snapshot of the app to the callback (the
 * tile tap or the widget toggle).
 */
public final class CallbackTask implements Runnable {
    public final kotlin.jvm.functions.Function1 callback;
    public final Context appContext;
    public final int kind;

    public CallbackTask(kotlin.jvm.functions.Function1 callback, Context appContext, int kind) {
        this.callback = callback;
        this.appContext = appContext;
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.callback.invoke(VpnHelper.snapshot(this.appContext));
    }
}
