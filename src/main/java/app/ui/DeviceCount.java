/*
 * Plan keyed by device count alone. equals and hashCode depend only on count, so two instances
 * with the same count are interchangeable as map keys. toString gives, for example,
 * Devices(count=5).
 */
package app.ui;

public final class DeviceCount implements Plan {
   public final int count;

   public DeviceCount(int count) {
      this.count = count;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof DeviceCount)) {
         return false;
      } else {
         DeviceCount that = (DeviceCount) other;
         return this.count == that.count;
      }
   }

   @Override
   public final int hashCode() {
      return Integer.hashCode(this.count);
   }

   @Override
   public final String toString() {
      return "Devices(count=" + this.count + ")";
   }
}
