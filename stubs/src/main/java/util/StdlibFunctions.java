// Adapter: kotlin.math.MathKt.roundToInt, kotlin.ranges.RangesKt.coerceIn and kotlin.io.CloseableKt.closeFinally.
package util;

public final class StdlibFunctions {
    public static int roundToInt(float v) { return kotlin.math.MathKt.roundToInt(v); }
    public static long coerceIn(long v, long min, long max) { return kotlin.ranges.RangesKt.coerceIn(v, min, max); }
    public static void closeFinally(java.io.Closeable closeable, Throwable cause) { kotlin.io.CloseableKt.closeFinally(closeable, cause); }
}
