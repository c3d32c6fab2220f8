// Adapter: kotlin.jvm.functions.Function0 with its invoke under the minified name a().
package r;

public interface a_2 extends kotlin.jvm.functions.Function0 {
    Object a();

    default Object invoke() { return a(); }
}
