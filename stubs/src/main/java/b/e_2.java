package b;

import com.google.zxing.LuminanceSource;
import com.google.zxing.common.GlobalHistogramBinarizer;

/** Stands in for ZXing's com.google.zxing.common.GlobalHistogramBinarizer (minified b.e_2). */
public class e_2 extends GlobalHistogramBinarizer {
    public e_2(LuminanceSource source) {
        super(source);
    }
}
