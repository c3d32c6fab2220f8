package app.ui;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class DecoderFactory extends FunctionReferenceImpl implements Function1 {
    /**
     * Function reference to the b.f_2 constructor. invoke casts its argument, so a non-LuminanceSource
     * argument throws ClassCastException.
     */
    public static final DecoderFactory INSTANCE = new DecoderFactory(1, b.f_2.class, "<init>", "<init>(Lcom/google/zxing/LuminanceSource;)V");

    public DecoderFactory(int arity, Class owner, String name, String signature) {
        super(arity, owner, name, signature, 0);
    }

    @Override
    public final Object invoke(Object obj) {
        a.LuminanceSource source = (a.LuminanceSource) obj;
        return new b.f_2(source);
    }
}
