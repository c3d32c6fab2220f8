package common;

import app.ui.NoticeLevel;

/**
 * Two values handed on together, read as first and second: a screen notice (level and text, read
 * by getLevel and getText), an upload batch in flight (id and entries, as model.Pending), a failure
 * verdict (reason and detail), MainActivity's latency tables (latency by id, time by id) and the
 * update download's result (file or mirror, and the SHA-256, as model.DownloadResult). The
 * trailing int of the three-argument constructor is the callers' variant tag; nothing reads it back.
 */
public class Notice {
    public final Object first;
    public final Object second;

    public Notice(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public Notice(Object first, Object second, int tag) {
        this(first, second);
    }

    /** The notice's level, shown as its icon and colour. */
    public final NoticeLevel getLevel() {
        return (NoticeLevel) first;
    }

    /** The notice's text. */
    public final String getText() {
        return (String) second;
    }
}
