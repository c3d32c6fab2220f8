// Adapter: kotlin.jvm.internal.FunctionReferenceImpl, with the bound receiver exposed as field b.
package s;

public abstract class d_2 extends kotlin.jvm.internal.FunctionReferenceImpl {
    protected final Object b;

    public d_2(int arity, Class owner, String name, String signature) {
        super(arity, owner, name, signature, 0);
        this.b = receiver;
    }

    /** The untyped form a subclass may call: arity, receiver, owner class and name. */
    public d_2(int arity, Object receiver, Object owner, Object name) {
        this(arity, receiver, (Class) owner, (String) name, "");
    }

    public d_2(int arity, Object receiver, Class owner, String name, String signature) {
        super(arity, receiver, owner, name, signature, 0);
        this.b = receiver;
    }
}
