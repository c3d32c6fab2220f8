package app.ui;

import java.util.ArrayList;

public final class Snapshot {
   public final long start;
   public final long end;
   public final ArrayList entries;

   /**
    * Holds a start–end range and its entries.
    */
   public Snapshot(String name, byte[] data, long size, long start, long end, ArrayList entries) {
      this.start = start;
      this.end = end;
      this.entries = entries;
   }
}
