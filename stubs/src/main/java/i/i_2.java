// Adapter: kotlin.collections.CollectionsKt members under their minified names.
package i;

import kotlin.collections.CollectionsKt;

public final class i_2 {
    public static String F(Iterable items, CharSequence separator, kotlin.jvm.functions.Function1 transform, int mask) {
        return CollectionsKt.joinToString(items, separator, "", "", -1, "...", transform);
    }
    public static java.util.List H(java.util.Collection first, Iterable second) { return CollectionsKt.plus(first, second); }
    public static java.util.List I(Iterable items) { return CollectionsKt.sorted(items); }
    public static java.util.List J(Iterable items, java.util.Comparator order) { return CollectionsKt.sortedWith(items, order); }
    public static java.util.List K(Iterable items, int n) { return CollectionsKt.take(items, n); }
    public static java.util.List L(java.util.List items, int n) { return CollectionsKt.takeLast(items, n); }
}
