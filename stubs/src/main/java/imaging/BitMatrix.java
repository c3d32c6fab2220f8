package imaging;

/**
 * Stands in for ZXing's com.google.zxing.common.BitMatrix as imaging.* and finder.* use it (ZXing's
 * is final): get/set hand on to the ZXing matrix it holds, and its width and height are public
 * fields.
 */
public class BitMatrix {
    public final int width;
    public final int height;
    public final com.google.zxing.common.BitMatrix matrix;

    public BitMatrix(int width, int height) {
        this.width = width;
        this.height = height;
        this.matrix = new com.google.zxing.common.BitMatrix(width, height);
    }

    public boolean get(int x, int y) {
        return matrix.get(x, y);
    }

    public void set(int x, int y) {
        matrix.set(x, y);
    }
}
