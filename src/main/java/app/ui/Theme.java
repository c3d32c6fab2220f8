package app.ui;

/**
 * The app's colour palette as ARGB ints; VpnUtils holds the two instances, darkTheme and
 * lightTheme. Callers compare a theme with VpnUtils.darkTheme by identity, so no copies are made.
 */
public final class Theme {
    public final int backgroundColor;
    public final int cardColor;
    public final int surface;
    public final int border;
    public final int trackColor;
    public final int textPrimary;
    public final int textSecondary;
    public final int mutedText;
    public final int accent;
    // The lighter accent at the top of the primary button's gradient.
    public final int gradientStart;
    public final int pressedColor;
    // The accent as text or as a dot on the page background.
    public final int accentText;
    public final int accentContainer;
    public final int successText;
    public final int connectedColor;
    public final int dangerText;
    public final int warning;
    public final int rippleColor;
    public final int shimmer;

    public Theme(int backgroundColor, int cardColor, int surface, int border, int trackColor, int textPrimary,
            int textSecondary, int mutedText, int accent, int gradientStart, int pressedColor, int accentText,
            int accentContainer, int successText, int connectedColor, int dangerText, int warning, int rippleColor,
            int shimmer) {
        this.backgroundColor = backgroundColor;
        this.cardColor = cardColor;
        this.surface = surface;
        this.border = border;
        this.trackColor = trackColor;
        this.textPrimary = textPrimary;
        this.textSecondary = textSecondary;
        this.mutedText = mutedText;
        this.accent = accent;
        this.gradientStart = gradientStart;
        this.pressedColor = pressedColor;
        this.accentText = accentText;
        this.accentContainer = accentContainer;
        this.successText = successText;
        this.connectedColor = connectedColor;
        this.dangerText = dangerText;
        this.warning = warning;
        this.rippleColor = rippleColor;
        this.shimmer = shimmer;
    }
}
