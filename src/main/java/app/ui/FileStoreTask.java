package app.ui;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;

/**
 * Kind 1, on LocalFileStore.executor: the background refresh of the API directory that
 * AccountClient schedules at most every 15 minutes. The first origin whose /endpoints document
 * passes EndpointHelper.verifyDirectory (signatures, dates, no rollback against the stored one)
 * replaces api-directory.json. refreshing is cleared at the end in every case.
 */
public final class FileStoreTask implements Runnable {
    public final int kind;
    public final Object target;

    public FileStoreTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        LocalFileStore store = (LocalFileStore) this.target;
        try {
            File file = store.file;
            long now = System.currentTimeMillis() / 1000;
            String previous = null;
            try {
                if (file.length() <= 32768) {
                    previous = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    // A stored document that no longer verifies is not kept as the rollback floor.
                    EndpointHelper.Companion.verifyDirectory(previous, now, null, true);
                }
            } catch (Exception e) {
                previous = null;
            }
            // The origins of the stored directory first, then the built-in ones.
            LinkedHashSet<String> origins = new LinkedHashSet<>(store.loadEntries());
            origins.addAll(EndpointHelper.Companion.originsFor("https://203.0.113.10/v1"));
            for (String origin : origins) {
                String raw = EndpointHelper.Companion.fetchEndpoints(origin, 5000L);
                if (raw == null) continue;
                try {
                    EndpointHelper.Companion.verifyDirectory(raw, now, previous, false);
                } catch (Exception e) {
                    continue;
                }
                // Written beside the file and moved over it, so a reader never sees half a file.
                new storage.FileStore(file).send(raw);
                return;
            }
        } catch (Exception ignored) {
        } finally {
            synchronized (LocalFileStore.lock) {
                LocalFileStore.refreshing = false;
            }
        }
    }
}
