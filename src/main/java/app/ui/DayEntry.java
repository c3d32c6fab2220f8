package app.ui;

/**
 * One day of the protection chart: the day label under its bar, the tooltip title, an optional
 * second line, and the day's blocked ads, trackers and malicious sites.
 */
public final class DayEntry {
    public final String label;
    public final String label2;
    public final String subtitle;
    public final long ads;
    public final long trackers;
    public final long malicious;

    public DayEntry(String label, String label2, String subtitle, long ads, long trackers, long malicious) {
        this.label = label;
        this.label2 = label2;
        this.subtitle = subtitle;
        this.ads = ads;
        this.trackers = trackers;
        this.malicious = malicious;
    }
}
