package storage;

import java.io.File;

/** Where EventBatcher keeps its state: it reads file at start-up and hands each save to send. */
public abstract class EventSink {
    public final File file;

    protected EventSink(File file) {
        this.file = file;
    }

    public abstract void send(String json) throws Exception;
}
