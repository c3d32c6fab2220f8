package a;

/**
 * Stands in for ZXing's com.google.zxing.ReaderException (minified a.j_2): thrown by d.a_2.a when
 * ZXing's QR reader finds no code, or a broken one; the ZXing exception is the cause.
 */
public class j_2 extends Exception {
    public j_2(com.google.zxing.ReaderException cause) {
        super(cause);
    }
}
