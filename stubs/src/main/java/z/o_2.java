// Adapter: kotlin.text.StringsKt.toIntOrNull under its minified name.
package z;

public final class o_2 {
    public static Integer t(String text) { return kotlin.text.StringsKt.toIntOrNull(text); }
}
