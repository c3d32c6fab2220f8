package model;

/** The reliability upload in flight: first is the batch id, second the day entries it carries. */
public class Pending extends common.Notice {
    public Pending(Object id, Object entries, int tag) {
        super(id, entries, tag);
    }
}
