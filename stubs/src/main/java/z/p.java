// Adapter: kotlin.text.StringsKt replace / startsWith under their minified names.
package z;

public final class p {
    public static String w(String text, String oldValue, String newValue) { return kotlin.text.StringsKt.replace(text, oldValue, newValue, false); }
    public static boolean x(String text, String prefix, boolean ignoreCase) { return kotlin.text.StringsKt.startsWith(text, prefix, ignoreCase); }
}
