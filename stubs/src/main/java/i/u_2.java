// Adapter: kotlin.collections.SetsKt.setOf(vararg) under its minified name.
package i;

public final class u_2 {
    public static java.util.Set u(Object[] elements) { return kotlin.collections.SetsKt.setOf(elements); }
}
