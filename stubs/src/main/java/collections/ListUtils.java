// Adapter: kotlin.collections.CollectionsKt members the files call on lists (joinToString with its defaults; the mask names which were left out).
package collections;

import java.util.Collection;
import java.util.List;
import kotlin.collections.CollectionsKt;

public final class ListUtils {
    public static List distinct(Iterable items) { return CollectionsKt.distinct(items); }
    public static List plus(Collection first, Iterable second) { return CollectionsKt.plus(first, second); }
    public static java.util.ArrayList plus(Collection list, Object element) { return (java.util.ArrayList) CollectionsKt.plus(list, element); }
    public static Object first(List list) { return CollectionsKt.first(list); }
    public static Object getOrNull(List list, int index) { return CollectionsKt.getOrNull(list, index); }
    public static List take(Iterable items, int n) { return CollectionsKt.take(items, n); }
    public static List takeLast(List items, int n) { return CollectionsKt.takeLast(items, n); }
    public static List sortedWith(Iterable items, java.util.Comparator order) { return CollectionsKt.sortedWith(items, order); }
    public static String joinToString(Iterable items, CharSequence separator, kotlin.jvm.functions.Function1 transform, int mask) {
        return CollectionsKt.joinToString(items, separator, "", "", -1, "...", transform);
    }
}
