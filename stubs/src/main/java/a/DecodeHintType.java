package a;

/** Stands in for ZXing's com.google.zxing.DecodeHintType under the name the app uses: hands on ZXing's constants. */
public final class DecodeHintType {
    public static final com.google.zxing.DecodeHintType POSSIBLE_FORMATS = com.google.zxing.DecodeHintType.POSSIBLE_FORMATS;
    public static final com.google.zxing.DecodeHintType TRY_HARDER = com.google.zxing.DecodeHintType.TRY_HARDER;

    private DecodeHintType() {
    }
}
