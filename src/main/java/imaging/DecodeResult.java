/*
 * Holds the outcome of decoding a symbol: text, byte segments, error-correction level name,
 * version, mask pattern and block count, all fixed at construction. sequenceIndex and extra are
 * mutable slots that start null and can be filled in afterwards.
 */
package imaging;

import java.util.ArrayList;
import java.util.List;

public final class DecodeResult {
    public Integer sequenceIndex;
    public Object extra;
    public final String text;
    public final List byteSegments;
    public final String ecLevel;
    public final int version;
    public final int maskPattern;
    public final int numBlocks;

    // The raw bytes are accepted but not kept.
    public DecodeResult(byte[] rawBytes, String text, ArrayList byteSegments, String ecLevel, int maskPattern, int version, int numBlocks) {
        this.text = text;
        this.byteSegments = byteSegments;
        this.ecLevel = ecLevel;
        // The constructor takes maskPattern before version; each is still stored in its same-named
        // field.
        this.version = version;
        this.maskPattern = maskPattern;
        this.numBlocks = numBlocks;
    }
}
