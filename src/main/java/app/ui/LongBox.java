/*
 * Immutable wrapper holding one long value, set at construction.
 */
package app.ui;

public final class LongBox {
    public final long value;

    public LongBox(long value) {
        this.value = value;
    }
}
