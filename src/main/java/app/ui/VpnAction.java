package app.ui;

/**
 * Why ConnectionService was started: SYSTEM is the system's always-on start, RESTART a resume of
 * a connection that was on (after a boot, an update or an abnormal exit), CONNECT the customer's
 * connect. VpnUtils.mergeState picks the always-on state from it.
 */
public enum VpnAction {
    SYSTEM,
    RESTART,
    CONNECT
}
