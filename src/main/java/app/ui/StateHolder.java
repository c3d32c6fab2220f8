package app.ui;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * state and running are volatile so other threads see updates. listeners is copy-on-write, so
 * iterating over it tolerates concurrent adds and removes.
 */
public final class StateHolder {
   public static final kotlin.Lazy sharedBackoff;
   public volatile boolean running;
   public final PayloadFunction clock;
   public final ActionFunction settings;
   public volatile UpdateState state;
   public final CopyOnWriteArrayList listeners;

   static {
      InfoProvider provider = new InfoProvider(9);
      sharedBackoff = kotlin.LazyKt.lazy(provider);
   }

   public StateHolder(PayloadFunction clock, ActionFunction settings) {
      this.clock = clock;
      this.settings = settings;
      this.state = UpdateIdle.INSTANCE;
      this.listeners = new CopyOnWriteArrayList<>();
   }
}
