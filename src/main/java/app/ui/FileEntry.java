package app.ui;

import java.io.File;

public final class FileEntry extends BroadcastEvent {
    public final File file;
    public final String key;

    /**
     * The state argument is not stored.
     */
    public FileEntry(UiState state, File file, String key) {
        this.file = file;
        this.key = key;
    }
}
