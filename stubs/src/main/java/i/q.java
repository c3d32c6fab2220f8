// Adapter: kotlin.collections.EmptyList under its minified name (field a = the empty list).
package i;

public final class q {
    public static final java.util.List a = kotlin.collections.EmptyList.INSTANCE;
}
