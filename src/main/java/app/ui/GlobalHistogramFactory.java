package app.ui;

import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;

import imaging.GlobalBinarizer;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * Function reference to the imaging.GlobalBinarizer constructor: a binarizer for ZXing's QR reader
 * whose black matrix the project's global-histogram method makes.
 */
public final class GlobalHistogramFactory extends FunctionReferenceImpl implements Function1 {
    public static final GlobalHistogramFactory INSTANCE = new GlobalHistogramFactory(1, GlobalBinarizer.class, "<init>", "<init>(Lcom/google/zxing/LuminanceSource;)V");

    public GlobalHistogramFactory(int arity, Class owner, String name, String signature) {
        super(arity, owner, name, signature, 0);
    }

    @Override
    public final Object invoke(Object obj) {
        LuminanceSource source = (LuminanceSource) obj;
        return binarizer(source, new GlobalBinarizer(source));
    }

    /** The reader's binarizer over source, with own making the black matrix; too little contrast throws ZXing's not-found. */
    public static GlobalHistogramBinarizer binarizer(LuminanceSource source, GlobalBinarizer own) {
        return new GlobalHistogramBinarizer(source) {
            @Override
            public BitMatrix getBlackMatrix() throws NotFoundException {
                return own.getBlackMatrix();
            }
        };
    }
}
