package a;

/**
 * Two values handed on together, read as b and c_3: a notice (level, text), a failure verdict
 * (reason, detail), or the latency tables (latency by id, time by id).
 */
public class b_2 extends common.Notice {
    public final Object b;
    public final Object c_3;

    public b_2(Object b, Object c_3, int tag) {
        super(b, c_3, tag);
        this.b = b;
        this.c_3 = c_3;
    }
}
