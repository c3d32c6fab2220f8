/*
 * Six fixed constants naming connection problem states; no fields or behaviour.
 */
package app.ui;

public enum ConnectionIssue {
    NO_INTERNET,
    COUNTRY_BLOCKED,
    LOCATION_UNAVAILABLE,
    CAPTIVE,
    ACCOUNT_RETRY,
    RECONNECTING
}
