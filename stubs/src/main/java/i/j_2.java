// Adapter: kotlin.collections.ArraysKt.filterNotNull under its minified name (K builds an ArrayList).
package i;

public final class j_2 {
    public static java.util.ArrayList v(Object[] array) { return (java.util.ArrayList) kotlin.collections.ArraysKt.filterNotNull(array); }
}
