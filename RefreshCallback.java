package app.ui;
public final class RefreshCallback implements kotlin.jvm.functions.Function0 {
  public final android.content.BroadcastReceiver.PendingResult p; public final int k;
  public RefreshCallback(android.content.BroadcastReceiver.PendingResult p, int k) { this.p = p; this.k = k; }
  public Object invoke() { p.finish(); return kotlin.Unit.INSTANCE; }
}
