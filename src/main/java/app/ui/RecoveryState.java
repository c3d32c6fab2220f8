/*
 * Six recovery states whose ordinals run from 0 (HEALTHY) to 5 (IGNORED) in declaration order.
 */
package app.ui;

public enum RecoveryState {
	HEALTHY,
	WAIT,
	RECOVER,
	COOLDOWN,
	RECOVERY_LIMIT,
	IGNORED
}
