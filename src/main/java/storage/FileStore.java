package storage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** An EventSink that writes each save to its file, through a temporary file and a rename. */
public final class FileStore extends EventSink {
    public FileStore(File file) {
        super(file);
    }

    @Override
    public void send(String json) throws Exception {
        File target = file;
        File temp = new File(target.getPath() + ".tmp");
        Files.write(temp.toPath(), json.getBytes(StandardCharsets.UTF_8));
        Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
