package a;

/** Stands in for ZXing's com.google.zxing.BarcodeFormat under the name the app uses: hands on ZXing's constant. */
public final class BarcodeFormat {
    public static final com.google.zxing.BarcodeFormat QR_CODE = com.google.zxing.BarcodeFormat.QR_CODE;

    private BarcodeFormat() {
    }
}
