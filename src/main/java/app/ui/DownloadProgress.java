package app.ui;

public final class DownloadProgress extends UpdateState {
    public final UpdateInfo source;
    public final long downloaded;
    public final long total;

    /**
     * No ordering between downloaded and total is checked.
     */
    public DownloadProgress(UpdateInfo source, long downloaded, long total) {
        this.source = source;
        this.downloaded = downloaded;
        this.total = total;
    }
}
