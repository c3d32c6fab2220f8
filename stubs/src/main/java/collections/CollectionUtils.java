// Adapter: kotlin.collections.ArraysKt / CollectionsKt members the files call on collections.
package collections;

import kotlin.collections.CollectionsKt;

public final class CollectionUtils {
    public static java.util.List asList(Object[] array) { return kotlin.collections.ArraysKt.asList(array); }
    public static java.util.List listOfNotNull(Object[] elements) { return CollectionsKt.listOfNotNull(elements); }
    public static int sizeOf(Iterable items) { return CollectionsKt.collectionSizeOrDefault(items, 10); }
    public static int collectionSizeOrDefault(Iterable items) { return CollectionsKt.collectionSizeOrDefault(items, 10); }
    public static int getLastIndex(java.util.List list) { return CollectionsKt.getLastIndex(list); }
    public static void throwIndexOverflow() { CollectionsKt.throwIndexOverflow(); }
}
