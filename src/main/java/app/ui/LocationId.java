package app.ui;

/**
 * A concrete location as the place the status shows. Equality and hash use only id, as ViewState
 * compares places.
 */
public final class LocationId implements StatusPlace {
    public final String id;

    public LocationId(String id) {
        this.id = id;
    }

    @Override
    public final boolean equals(Object obj) {
        return this == obj || (obj instanceof LocationId && this.id.equals(((LocationId) obj).id));
    }

    @Override
    public final int hashCode() {
        return this.id.hashCode();
    }
}
