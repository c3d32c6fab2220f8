/*
 * Holds state shared across threads. running and state are volatile, and state starts as
 * UpdateIdle.INSTANCE. The two functions passed in are kept as given. Listeners live in a
 * CopyOnWriteArrayList, so they can be iterated while others add or remove. sharedBackoff is
 * created lazily from InfoProvider(9) on first access.
 */
package app.ui;

import java.util.concurrent.CopyOnWriteArrayList;

public final class StateHolder {
   public static final kotlin.Lazy sharedBackoff;
   public volatile boolean running;
   public final PayloadFunction mainThread;
   public final ActionFunction background;
   public volatile UpdateState state;
   public final CopyOnWriteArrayList listeners;

   static {
      InfoProvider provider = new InfoProvider(9);
      sharedBackoff = kotlin.LazyKt.lazy(provider);
   }

   public StateHolder(PayloadFunction mainThread, ActionFunction background) {
      this.mainThread = mainThread;
      this.background = background;
      this.state = UpdateIdle.INSTANCE;
      this.listeners = new CopyOnWriteArrayList<>();
   }
}
