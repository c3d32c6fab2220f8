package scan;

/**
 * Stands in for ZXing's com.google.zxing.LuminanceSource as imaging.* reads it: width and height
 * as public fields; rows and the matrix are handed on to the ZXing source it wraps.
 */
public class LuminanceSource {
    public final int width;
    public final int height;
    public final com.google.zxing.LuminanceSource source;

    public LuminanceSource(com.google.zxing.LuminanceSource source) {
        this.source = source;
        this.width = source.getWidth();
        this.height = source.getHeight();
    }

    public byte[] getRow(int y, byte[] row) {
        return source.getRow(y, row);
    }

    public byte[] getMatrix() {
        return source.getMatrix();
    }
}
