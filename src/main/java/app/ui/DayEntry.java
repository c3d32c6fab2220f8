package app.ui;

/**
 * One day of the protection chart: the day label under its bar, the tooltip title, an optional
 * second line, and the day's blocked ads, trackers and malicious sites.
 */
public final class DayEntry {
    public final String label;
    public final String title;
    public final String subtitle;
    public final long ads;
    public final long trackers;
    public final long malicious;

    public DayEntry(String label, String title, String subtitle, long ads, long trackers, long malicious) {
        this.label = label;
        this.title = title;
        this.subtitle = subtitle;
        this.ads = ads;
        this.trackers = trackers;
        this.malicious = malicious;
    }
}
