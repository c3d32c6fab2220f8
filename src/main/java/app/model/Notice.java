package app.model;

/** A screen notice (level, text), under the name ErrorHandler uses. */
public class Notice extends common.Notice {
    public Notice(Object level, Object text, int tag) {
        super(level, text, tag);
    }
}
