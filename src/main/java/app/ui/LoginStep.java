/*
 * Three sign-in flow states. EnumMappings maps their ordinals 0 to 2 onto cases 1 to 3.
 */
package app.ui;

public enum LoginStep {
	NONE,
	PASSWORD_NEEDED,
	CREATING_ACCOUNT
}
