// Adapter: kotlin.text.StringsKt isBlank / trim / split(vararg Char) under the names the files use.
package text;

public final class StringUtils {
    public static boolean isBlank(CharSequence text) { return kotlin.text.StringsKt.isBlank(text); }
    public static CharSequence trim(CharSequence text) { return kotlin.text.StringsKt.trim(text); }
    public static java.util.List split(CharSequence text, char[] delimiters) { return kotlin.text.StringsKt.split(text, delimiters, false, 0); }
}
