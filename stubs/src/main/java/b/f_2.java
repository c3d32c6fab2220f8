package b;

import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

/**
 * Stands in for ZXing's com.google.zxing.common.HybridBinarizer (minified b.f_2). Like ZXing's, it
 * is a global-histogram binarizer whose black matrix comes from the hybrid method: it hands that on
 * to ZXing's HybridBinarizer.
 */
public final class f_2 extends e_2 {
    private final HybridBinarizer hybrid;

    public f_2(LuminanceSource source) {
        super(source);
        this.hybrid = new HybridBinarizer(source);
    }

    @Override
    public BitMatrix getBlackMatrix() throws NotFoundException {
        return hybrid.getBlackMatrix();
    }
}
