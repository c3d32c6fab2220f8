package app.ui;

import com.google.zxing.LuminanceSource;

import imaging.HybridBinarizer;

/**
 * Function reference to the imaging.HybridBinarizer constructor: a binarizer for ZXing's QR reader
 * whose black matrix the project's hybrid (block) method makes.
 */
public final class HybridBinarizerFactory extends s.d_2 implements r.l_2 {
    public static final HybridBinarizerFactory INSTANCE = new HybridBinarizerFactory(1, HybridBinarizer.class, "<init>", "<init>(Lcom/google/zxing/LuminanceSource;)V");

    public HybridBinarizerFactory(int arity, Class owner, String name, String signature) {
        super(arity, owner, name, signature);
    }

    @Override
    public final Object b(Object obj) {
        LuminanceSource source = (LuminanceSource) obj;
        return GlobalHistogramFactory.binarizer(source, new HybridBinarizer(source));
    }
}
