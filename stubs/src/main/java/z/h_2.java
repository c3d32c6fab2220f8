// Adapter: kotlin.text.StringsKt members under their minified names (J and its count come first).
package z;

import kotlin.text.StringsKt;

public final class h_2 {
    public static boolean D(CharSequence text) { return StringsKt.isBlank(text); }
    public static CharSequence K(CharSequence text) { return StringsKt.trim(text); }
    public static java.util.List I(CharSequence text, String[] delimiters) { return StringsKt.split(text, delimiters, false, 0); }
    public static String J(int n, String text) { return StringsKt.take(text, n); }
    public static int A(CharSequence text) { return StringsKt.getLastIndex(text); }
    public static boolean y(CharSequence text, char c) { return StringsKt.contains(text, c, false); }
}
