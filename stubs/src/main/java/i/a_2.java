// Adapter: kotlin.collections/ranges/math/io/comparisons facade members under their minified names.
package i;

public final class a_2 {
    public static int o(float v) { return kotlin.math.MathKt.roundToInt(v); }
    public static float e(float v, float min, float max) { return kotlin.ranges.RangesKt.coerceIn(v, min, max); }
    public static double d(double v, double min, double max) { return kotlin.ranges.RangesKt.coerceIn(v, min, max); }
    public static long g(long v, long min, long max) { return kotlin.ranges.RangesKt.coerceIn(v, min, max); }
    public static int f(int v, int max) { return kotlin.ranges.RangesKt.coerceAtMost(v, max); }
    public static int h(Comparable a, Comparable b) { return kotlin.comparisons.ComparisonsKt.compareValues(a, b); }
    public static java.util.List k(Object element) { return kotlin.collections.CollectionsKt.listOf(element); }
    public static String m(java.io.File file) { return kotlin.io.FilesKt.readText(file, kotlin.text.Charsets.UTF_8); }
    public static kotlin.ranges.IntRange q(int from, int until) { return kotlin.ranges.RangesKt.until(from, until); }
}
