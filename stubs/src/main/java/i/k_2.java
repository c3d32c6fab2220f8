// Adapter: kotlin.collections.CollectionsKt.collectionSizeOrDefault(it, 10) under its minified name.
package i;

public final class k_2 {
    public static int y(Iterable items) { return kotlin.collections.CollectionsKt.collectionSizeOrDefault(items, 10); }
}
