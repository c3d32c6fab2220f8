package notice;

/** A screen notice (level, text), under the name PasswordUpdateTask uses. */
public class Notice extends common.Notice {
    public Notice(Object level, Object text, int tag) {
        super(level, text, tag);
    }
}
