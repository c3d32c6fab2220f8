/*
 * Immutable latitude and longitude pair with value equality.
 */
package app.ui;

public final class MapSpot {
    public final double lat;
    public final double lon;

    public MapSpot(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0, which matches
        // Double.hashCode, so equal spots hash alike.
        if (!(other instanceof MapSpot) || Double.compare(this.lat, ((MapSpot) other).lat) != 0 || Double.compare(this.lon, ((MapSpot) other).lon) != 0) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return Double.hashCode(this.lon) + (Double.hashCode(this.lat) * 31);
    }

    @Override
    public final String toString() {
        return "MapSpot(lat=" + this.lat + ", lon=" + this.lon + ")";
    }
}
