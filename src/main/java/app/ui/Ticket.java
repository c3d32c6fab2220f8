/*
 * Immutable value of four long counters and one int endpoint, compared, hashed and printed field
 * by field. Two tickets are equal only when all five fields match.
 */
package app.ui;

public final class Ticket {
   public final long revision;
   public final long sequence;
   public final long engineEpoch;
   public final int endpoint;
   public final long networkEpoch;

   public Ticket(long revision, long sequence, long engineEpoch, int endpoint, long networkEpoch) {
      this.revision = revision;
      this.sequence = sequence;
      this.engineEpoch = engineEpoch;
      this.endpoint = endpoint;
      this.networkEpoch = networkEpoch;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other)
         return true;

      if (!(other instanceof Ticket))
         return false;

      Ticket ticket = (Ticket) other;
      if (this.revision != ticket.revision)
         return false;

      if (this.sequence != ticket.sequence)
         return false;

      if (this.engineEpoch != ticket.engineEpoch)
         return false;

      if (this.endpoint != ticket.endpoint)
         return false;

      return this.networkEpoch == ticket.networkEpoch;
   }

   @Override
   public final int hashCode() {
      // Folds the fields in declared order with multiplier 31. int overflow wraps, as Java
      // defines, and equal tickets still always hash equal.
      return (((Long.hashCode(this.revision) * 31 + Long.hashCode(this.sequence)) * 31 + Long.hashCode(this.engineEpoch)) * 31
            + Integer.hashCode(this.endpoint))
         * 31
         + Long.hashCode(this.networkEpoch);
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("Ticket(revision=");
      builder.append(this.revision);
      builder.append(", sequence=");
      builder.append(this.sequence);
      builder.append(", engineEpoch=");
      builder.append(this.engineEpoch);
      builder.append(", endpoint=");
      builder.append(this.endpoint);
      builder.append(", networkEpoch=");
      builder.append(this.networkEpoch);
      builder.append(")");
      return builder.toString();
   }
}
