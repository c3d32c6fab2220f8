/*
 * An UpdateState that holds a file and its key; the constructor takes an UpdateInfo but keeps only
 * the file and the key.
 */
package app.ui;

import java.io.File;

public final class FileEntry extends UpdateState {
    public final File file;
    public final String key;

    public FileEntry(UpdateInfo state, File file, String key) {
        this.file = file;
        this.key = key;
    }
}
