/*
 * Holds an IP string, a country string and a MapSpot as one immutable value with field-by-field
 * equality, hashing and a readable text form, so two instances built from equal parts compare and
 * hash alike.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class Answer {
    public final String ip;
    public final String country;
    public final MapSpot spot;

    public Answer(String ip, String country, MapSpot spot) {
        this.ip = ip;
        this.country = country;
        this.spot = spot;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Answer)) {
            return false;
        }
        Answer other = (Answer) o;
        // Intrinsics.areEqual checks for null before calling equals, so two null fields count as
        // equal and a null on one side only counts as different.
        if (!Intrinsics.areEqual(ip, other.ip)) {
            return false;
        }
        if (!Intrinsics.areEqual(country, other.country)) {
            return false;
        }
        if (!Intrinsics.areEqual(spot, other.spot)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the field hashes as ((ip * 31) + country) * 31 + spot, with a null country or spot
        // counting as 0; for example ip hash 1, country hash 2 and a null spot give (31 + 2) * 31
        // = 1023.
        int result = ip.hashCode() * 31;
        String country = this.country;
        int combined = (result + (country == null ? 0 : country.hashCode())) * 31;
        MapSpot spot = this.spot;
        return combined + (spot != null ? spot.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "Answer(ip=" + ip + ", country=" + country + ", spot=" + spot + ")";
    }
}
