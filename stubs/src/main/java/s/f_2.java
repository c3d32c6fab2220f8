// The minified name of kotlin.jvm.internal.Intrinsics: the same adapter as s.Intrinsics.
package s;

public final class f_2 extends Intrinsics {
}
