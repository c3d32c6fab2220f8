// Adapter: kotlin.collections.ArraysKt / CollectionsKt members the files call on arrays (take has its count first).
package collections;

import kotlin.collections.ArraysKt;

public final class ArraysUtil {
    public static java.util.List toList(Object[] array) { return ArraysKt.toList(array); }
    public static java.util.List listOf(Object[] array) { return kotlin.collections.CollectionsKt.listOf(array); }
    public static java.util.List asList(Object[] array) { return ArraysKt.asList(array); }
    public static void copyInto(int[] source, int[] destination) { ArraysKt.copyInto(source, destination, 0, 0, source.length); }
    public static java.util.List take(int n, byte[] array) { return ArraysKt.take(array, n); }
    public static byte[] copyOfRange(byte[] array, int from, int to) { return ArraysKt.copyOfRange(array, from, to); }
}
