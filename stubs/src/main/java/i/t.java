// Adapter: kotlin.collections.MapsKt mapOf / toMap under their minified names.
package i;

public final class t {
    public static java.util.Map u(kotlin.Pair pair) { return kotlin.collections.MapsKt.mapOf(pair); }
    public static java.util.Map v(kotlin.Pair... pairs) { return kotlin.collections.MapsKt.mapOf(pairs); }
    public static java.util.Map y(kotlin.sequences.Sequence pairs) { return kotlin.collections.MapsKt.toMap(pairs); }
}
