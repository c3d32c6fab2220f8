/*
 * Session event kinds; ConnectionEvent writes each name lowercased as "event".
 */
package app.ui;

public enum SessionEventType {
   CONNECT_OK,
   CONNECT_FAIL,
   DROP,
   RECOVERED,
   GAVE_UP,
   DISCONNECT,
   NETWORK,
   SLEEP,
   WAKE;
}
