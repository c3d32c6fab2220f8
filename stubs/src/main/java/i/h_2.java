// Adapter: kotlin.collections.ArraysKt members under their minified names.
package i;

public final class h_2 {
    public static java.util.List t(Object[] array) { return kotlin.collections.ArraysKt.asList(array); }
    public static int x(int[] array) { return kotlin.collections.ArraysKt.sum(array); }
    public static java.util.List y(int n, byte[] array) { return kotlin.collections.ArraysKt.take(array, n); }
}
