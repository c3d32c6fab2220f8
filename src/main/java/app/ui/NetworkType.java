/*
 * Kinds of network told apart when the connection is set up; NONE means no active network and
 * OTHER means the lookup failed.
 */
package app.ui;

public enum NetworkType {
    WIFI,
    CELLULAR,
    ETHERNET,
    NONE,
    OTHER;
}
