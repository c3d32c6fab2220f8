/*
 * Immutable value record of one connection attempt: network, location and timestamp, with
 * equality, hashing and text all built from the three.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class ConnectAttempt {
   public final String network;
   public final String location;
   public final long timestamp;

   /**
    * A null network or location throws here, so equals and hashCode can dereference both without
    * checks.
    */
   public ConnectAttempt(String network, String location, long timestamp) {
      Intrinsics.checkNotNullParameter(network, "network");
      Intrinsics.checkNotNullParameter(location, "location");
      this.network = network;
      this.location = location;
      this.timestamp = timestamp;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ConnectAttempt)) {
         return false;
      } else {
         ConnectAttempt attempt = (ConnectAttempt)other;
         // Two attempts are equal only when network, location and timestamp all match, and the
         // chain stops at the first mismatch.
         return Intrinsics.areEqual(this.network, attempt.network)? (Intrinsics.areEqual(this.location, attempt.location)?this.timestamp == attempt.timestamp:false):false;
      }
   }

   @Override
   public int hashCode() {
      int networkHash = this.network.hashCode();
      int locationHash = this.location.hashCode();
      // Worked example: network hash 1, location hash 2 and timestamp 5 give (1*31+2)*31+5 = 1028.
      return Long.hashCode(this.timestamp) + (networkHash * 31 + locationHash) * 31;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder("Attempt(network=");
      builder.append(this.network).append(", location=").append(this.location).append(", at=").append(this.timestamp).append(")");
      return builder.toString();
   }
}
