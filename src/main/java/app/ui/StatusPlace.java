package app.ui;

/** Marker for a place the status shows: a LocationId, EndpointHelper.AUTO or EndpointHelper.SIGN_IN. */
public interface StatusPlace {
}
