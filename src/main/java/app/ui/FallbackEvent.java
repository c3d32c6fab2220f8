package app.ui;

/**
 * The update holder's state when the download ended without a file (it failed or gave no result).
 * Like FileEntry it ends the download, so MainActivity.handleUpdateState runs for it.
 */
public final class FallbackEvent extends UpdateState {
    public final UpdateInfo info;

    public FallbackEvent(UpdateInfo info) {
        this.info = info;
    }
}
