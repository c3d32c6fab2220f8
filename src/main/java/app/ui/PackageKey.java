/*
 * Plan keyed by months and devices. equals needs both fields to match. hashCode is months * 31 +
 * devices, so (12, 5) hashes to 377 and (1, 5) to 36. toString gives, for example,
 * Package(months=12, devices=5).
 */
package app.ui;

public final class PackageKey implements Plan {
   public final int devices;
   public final int months;

   public PackageKey(int months, int devices) {
      this.months = months;
      this.devices = devices;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof PackageKey)) {
         return false;
      } else {
         PackageKey that = (PackageKey) other;
         if (this.months != that.months) {
            return false;
         } else {
            return this.devices == that.devices;
         }
      }
   }

   @Override
   public final int hashCode() {
      int monthsHash = Integer.hashCode(this.months);
      int devicesHash = Integer.hashCode(this.devices);
      return monthsHash * 31 + devicesHash;
   }

   @Override
   public final String toString() {
      return "Package(months=" + this.months + ", devices=" + this.devices + ")";
   }
}
