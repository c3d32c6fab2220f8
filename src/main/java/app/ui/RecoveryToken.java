package app.ui;

import java.util.ArrayList;

public final class RecoveryToken {
   public final long start;
   public final long end;
   public final ArrayList entries;

   /**
    * A verified recovery token: its start–end range (issued to expires) and its entries (origins).
    */
   public RecoveryToken(String token, byte[] payload, long version, long start, long end, ArrayList entries) {
      this.start = start;
      this.end = end;
      this.entries = entries;
   }
}
