/*
 * Stateless timing values: every TimingConfig equals every other one. hashCode is computed only
 * from the fixed constants 3000, 500, 6000 and 30000, so all instances hash alike. toString names
 * those values.
 */
package app.ui;

public final class TimingConfig {

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else {
         return !(other instanceof TimingConfig) ? false : true;
      }
   }

   @Override
   public final int hashCode() {
      int probeTimeoutHash = Long.hashCode(3000L);
      int staggerHash = Long.hashCode(500L);
      int budgetHash = Long.hashCode(6000L);
      int goodForHash = Long.hashCode(30000L);
      return ((probeTimeoutHash * 31 + staggerHash) * 31 + budgetHash) * 31 + goodForHash;
   }

   @Override
   public final String toString() {
      return "Timing(probeTimeoutMs=3000, staggerMs=500, budgetMs=6000, goodForMs=30000)";
   }
}
