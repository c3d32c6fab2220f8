package app.ui

/** Marker for the class that loads the land mask the map draws (EndpointHelper.landMask). */
interface LandSource
