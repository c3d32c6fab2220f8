/*
 * Exposes ZXing's HybridBinarizer constructor as a one-argument Kotlin function, so code that
 * accepts a Function1 can turn a LuminanceSource into a binarizer through INSTANCE.
 */
package app.ui;

import com.google.zxing.LuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class DecoderFactory extends FunctionReferenceImpl implements Function1 {
    /**
     * Function reference to ZXing's HybridBinarizer constructor. invoke casts its argument, so a non-LuminanceSource
     * argument throws ClassCastException.
     */
    public static final DecoderFactory INSTANCE = new DecoderFactory(1, HybridBinarizer.class, "<init>", "<init>(Lcom/google/zxing/LuminanceSource;)V");

    public DecoderFactory(int arity, Class owner, String name, String signature) {
        super(arity, owner, name, signature, 0);
    }

    @Override
    public final Object invoke(Object obj) {
        // Each call builds a new binarizer; nothing is kept between calls.
        LuminanceSource source = (LuminanceSource) obj;
        return new HybridBinarizer(source);
    }
}
