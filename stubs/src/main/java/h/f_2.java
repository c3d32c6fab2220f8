// Adapter: kotlin.Unit under its minified name (field c = Unit.INSTANCE).
package h;

public final class f_2 {
    public static final kotlin.Unit c = kotlin.Unit.INSTANCE;
}
