/*
 * Lists three connection states: away, connected and holding.
 */
package app.ui;

public enum ConnectionState {
   AWAY,
   CONNECTED,
   HOLDING;
}
