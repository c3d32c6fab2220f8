package app.ui

/** Marker for the class that holds the app's stored settings (EndpointHelper). */
interface SettingsStore
