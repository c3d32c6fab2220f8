// Adapter: kotlin.collections.MapsKt members the files call on maps.
package util;

public final class MapUtils {
    public static java.util.Map plus(java.util.Map map, kotlin.Pair pair) { return kotlin.collections.MapsKt.plus(map, pair); }
    public static java.util.Map mapOf(kotlin.Pair[] pairs) { return kotlin.collections.MapsKt.mapOf(pairs); }
    public static int mapCapacity(int expectedSize) { return kotlin.collections.MapsKt.mapCapacity(expectedSize); }
}
