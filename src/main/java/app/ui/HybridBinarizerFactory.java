package app.ui;

import com.google.zxing.LuminanceSource;

import imaging.HybridBinarizer;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * Function reference to the imaging.HybridBinarizer constructor: a binarizer for ZXing's QR reader
 * whose black matrix the project's hybrid (block) method makes.
 */
public final class HybridBinarizerFactory extends FunctionReferenceImpl implements Function1 {
    public static final HybridBinarizerFactory INSTANCE = new HybridBinarizerFactory(1, HybridBinarizer.class, "<init>", "<init>(Lcom/google/zxing/LuminanceSource;)V");

    public HybridBinarizerFactory(int arity, Class owner, String name, String signature) {
        super(arity, owner, name, signature, 0);
    }

    @Override
    public final Object invoke(Object obj) {
        LuminanceSource source = (LuminanceSource) obj;
        return GlobalHistogramFactory.binarizer(source, new HybridBinarizer(source));
    }
}
