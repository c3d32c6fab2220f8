package app.ui;

import com.google.zxing.LuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public final class DecoderFactory extends s.d_2 implements r.l_2 {
    /**
     * Function reference to ZXing's HybridBinarizer constructor. b casts its argument, so a non-LuminanceSource
     * argument throws ClassCastException.
     */
    public static final DecoderFactory INSTANCE = new DecoderFactory(1, HybridBinarizer.class, "<init>", "<init>(Lcom/google/zxing/LuminanceSource;)V");

    public DecoderFactory(int arity, Class owner, String name, String signature) {
        super(arity, owner, name, signature);
    }

    @Override
    public final Object b(Object obj) {
        LuminanceSource source = (LuminanceSource) obj;
        return new HybridBinarizer(source);
    }
}
