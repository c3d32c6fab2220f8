/*
 * Immutable value that pairs a list of TimedOutcome entries with an optional ms and msAt, and
 * compares, hashes and prints all three fields.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PlaceResult {

   public final List<TimedOutcome> results;

   public final Integer ms;

   public final Long msAt;

   /**
    * Starts with an empty list and no timing values.
    */
   public PlaceResult() {
      this(CollectionsKt.emptyList(), null, null);
   }

   public PlaceResult(List<TimedOutcome> results, Integer ms, Long msAt) {
      this.results = results;
      this.ms = ms;
      this.msAt = msAt;
   }

   /**
    * Each set bit of mask keeps the field from place instead of the argument: bit 1 for results,
    * bit 2 for ms, bit 4 for msAt. Example: mask 6 with a new list gives that list plus place's ms
    * and msAt.
    */
   public static PlaceResult copy(PlaceResult place, ArrayList results, Integer ms, Long msAt, int mask) {
      List newResults = results;
      if ((mask & 1) != 0)
         newResults = place.results;

      Integer newMs = ms;
      if ((mask & 2) != 0)
         newMs = place.ms;

      Long newMsAt = msAt;
      if ((mask & 4) != 0)
         newMsAt = place.msAt;

      return new PlaceResult(newResults, newMs, newMsAt);
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other)
         return true;

      if (!(other instanceof PlaceResult))
         return false;

      PlaceResult place = (PlaceResult) other;
      if (!Intrinsics.areEqual(this.results, place.results))
         return false;

      if (!Intrinsics.areEqual(this.ms, place.ms))
         return false;

      return Intrinsics.areEqual(this.msAt, place.msAt);
   }

   @Override
   public final int hashCode() {
      int resultsHash = this.results.hashCode();
      Integer ms = this.ms;
      int msHash;
      // A null ms or msAt hashes as 0, in line with equals, which treats two nulls as equal.
      if (ms == null) {
         msHash = 0;
      } else {
         msHash = ms.hashCode();
      }

      Long msAt = this.msAt;
      int msAtHash = 0;
      if (msAt != null)
         msAtHash = msAt.hashCode();

      return (resultsHash * 31 + msHash) * 31 + msAtHash;
   }

   @Override
   public final String toString() {
      return "Place(results=" + this.results + ", ms=" + this.ms + ", msAt=" + this.msAt + ")";
   }
}
