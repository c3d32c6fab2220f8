/*
 * Defines a closed set of four failure categories as enum constants.
 */
package app.ui;

public enum FailureReason {
    ACCOUNT_SERVICE,
    COUNTRY_BLOCKED,
    LOCATION_UNAVAILABLE,
    OTHER
}
