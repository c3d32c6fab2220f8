/*
 * Immutable pairing of a timestamp with an Outcome, with value equality and a readable toString.
 */
package app.ui;

public final class TimedOutcome {
    public final long at;
    public final Outcome outcome;

    public TimedOutcome(long at, Outcome outcome) {
        this.at = at;
        this.outcome = outcome;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TimedOutcome)) {
            return false;
        }
        TimedOutcome timedOutcome = (TimedOutcome) obj;
        if (this.at != timedOutcome.at) {
            return false;
        }
        // Outcomes are compared by identity with ==, not by equals.
        return this.outcome == timedOutcome.outcome;
    }

    @Override
    public final int hashCode() {
        int hashCode = Long.hashCode(this.at) * 31;
        // Combines the two fields as 31 times the hash of at plus the hash of outcome, consistent
        // with equals.
        return this.outcome.hashCode() + hashCode;
    }

    @Override
    public final String toString() {
        return "Result(at=" + this.at + ", outcome=" + this.outcome + ")";
    }
}
