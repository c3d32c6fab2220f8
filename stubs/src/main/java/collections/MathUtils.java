// Adapter: kotlin.ranges.RangesKt / kotlin.math.MathKt / kotlin.text.CharsKt members under the names the files use.
package collections;

import kotlin.ranges.RangesKt;

public final class MathUtils {
    public static float clamp(float v, float min, float max) { return RangesKt.coerceIn(v, min, max); }
    public static float coerceIn(float v, float min, float max) { return RangesKt.coerceIn(v, min, max); }
    public static long clamp(long v, long min, long max) { return RangesKt.coerceIn(v, min, max); }
    public static int clampMax(int v, int max) { return RangesKt.coerceAtMost(v, max); }
    public static int min(int v, int max) { return RangesKt.coerceAtMost(v, max); }
    public static kotlin.ranges.IntRange range(int from, int until) { return RangesKt.until(from, until); }
    public static int round(float v) { return kotlin.math.MathKt.roundToInt(v); }
    public static int roundToInt(float v) { return kotlin.math.MathKt.roundToInt(v); }
    public static int checkRadix(int radix) { return kotlin.text.CharsKt.checkRadix(radix); }
}
