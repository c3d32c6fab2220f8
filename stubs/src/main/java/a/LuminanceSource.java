package a;

/**
 * Stands in for ZXing's com.google.zxing.LuminanceSource under the name the app uses. It wraps a
 * ZXing source and hands every read on to it; c() is ZXing's invert().
 */
public class LuminanceSource extends com.google.zxing.LuminanceSource {
    public final com.google.zxing.LuminanceSource source;

    public LuminanceSource(com.google.zxing.LuminanceSource source) {
        super(source.getWidth(), source.getHeight());
        this.source = source;
    }

    /** ZXing's invert(): the same picture with dark and light swapped. */
    public LuminanceSource c() {
        return new LuminanceSource(source.invert());
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        return source.getRow(y, row);
    }

    @Override
    public byte[] getMatrix() {
        return source.getMatrix();
    }
}
