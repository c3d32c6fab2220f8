/*
 * Immutable value holder for a required id and an optional ms and load. Equality, hashing and the
 * text form all cover the three fields, and a null field equals only null.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class Candidate {
    public final String id;
    public final Integer ms;
    public final Integer load;

    public Candidate(String id, Integer ms, Integer load) {
        // The id must not be null, while ms and load may be null and are stored as given.
        Intrinsics.checkNotNullParameter(id, "id");
        this.id = id;
        this.ms = ms;
        this.load = load;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Candidate)) {
            return false;
        }
        Candidate candidate = (Candidate) other;
        if (!Intrinsics.areEqual(this.id, candidate.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.ms, candidate.ms)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.load, candidate.load)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // A null field hashes as 0. For an id hashing to 7, ms 5 and load null, the result is
        // (7*31+5)*31 = 6882, plus 0.
        int hashCode = ((this.id.hashCode() * 31) + (this.ms == null ? 0 : this.ms.hashCode())) * 31;
        Integer load = this.load;
        return hashCode + (load != null ? load.hashCode() : 0);
    }

    @Override
    public final String toString() {
        String id = this.id;
        Integer ms = this.ms;
        Integer load = this.load;
        return "Candidate(id=" + id + ", ms=" + ms + ", load=" + load + ")";
    }
}
