// Adapter: kotlin.jvm.functions.Function1 with its invoke under the minified name b(x).
package r;

public interface l_2 extends kotlin.jvm.functions.Function1 {
    Object b(Object value);

    default Object invoke(Object value) { return b(value); }
}
