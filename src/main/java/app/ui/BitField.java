/*
 * Holds a width-by-height grid of bits packed eight per byte, plus a center point and a radius.
 * The constructor stores the fields and then reads every cell once to count the set bits, keeping
 * the count only in a local.
 */
package app.ui;

import kotlin.ranges.RangesKt;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntProgressionIterator;

import java.util.Collection;
import java.util.Iterator;

public final class BitField {
    public final byte[] bits;
    public final double centerX;
    public final double centerY;
    public final int height;
    public final double radius;
    public final int width;

    public BitField(int width, int height, double centerX, double centerY, double radius, byte[] bits) {
        this.width = width;
        this.height = height;
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
        this.bits = bits;
        // Counts the set bits, failing only if the count overflows
        int setCount = 0;
        // A width*height of zero or less gives an empty range, so no byte is read.
        IntProgression range = RangesKt.until(0, width * height);
        if (!(range instanceof Collection) || !((Collection) range).isEmpty()) {
            Iterator it = range.iterator();
            while (true) {
                IntProgressionIterator intIterator = (IntProgressionIterator) it;
                if (intIterator.hasNext()) {
                    int index = intIterator.nextInt();
                    // Cell i lives in byte i>>>3 at bit i&7, lowest bit first, so cell 10 reads
                    // byte 1, bit 2. A bits array shorter than (width*height+7)/8 bytes makes this
                    // read throw.
                    if ((((this.bits[index >>> 3] >>> (index & 7)) & 1) == 1) && (setCount = setCount + 1) < 0) {
                        throw new ArithmeticException("Count overflow has happened.");
                    }
                } else {
                    return;
                }
            }
        }

    }
}
