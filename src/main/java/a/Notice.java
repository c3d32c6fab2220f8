package a;

/** A screen notice (level, text), under the name ActivityTask and SessionDataTask use. */
public class Notice extends common.Notice {
    public Notice(Object level, Object text, int tag) {
        super(level, text, tag);
    }
}
