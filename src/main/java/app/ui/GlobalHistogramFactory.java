package app.ui;

import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;

import imaging.GlobalBinarizer;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import scan.ReaderException;

/**
 * Function reference to the imaging.GlobalBinarizer constructor: a binarizer for ZXing's QR reader
 * whose black matrix the project's global-histogram method makes.
 */
public final class GlobalHistogramFactory extends FunctionReferenceImpl implements Function1 {
    public static final GlobalHistogramFactory INSTANCE = new GlobalHistogramFactory(1, GlobalBinarizer.class, "<init>", "<init>(Lscan/LuminanceSource;)V");

    public GlobalHistogramFactory(int arity, Class owner, String name, String signature) {
        super(arity, owner, name, signature, 0);
    }

    @Override
    public final Object invoke(Object obj) {
        a.LuminanceSource source = (a.LuminanceSource) obj;
        return binarizer(source, new GlobalBinarizer(new scan.LuminanceSource(source)));
    }

    /** The reader's binarizer over source, with own making the black matrix; too little contrast is ZXing's not-found. */
    public static b.e_2 binarizer(a.LuminanceSource source, GlobalBinarizer own) {
        return new b.e_2(source) {
            @Override
            public BitMatrix getBlackMatrix() throws NotFoundException {
                try {
                    return own.getBlackMatrix().matrix;
                } catch (ReaderException tooLittleContrast) {
                    throw NotFoundException.getNotFoundInstance();
                }
            }
        };
    }
}
