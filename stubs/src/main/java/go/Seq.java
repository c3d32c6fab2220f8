package go;

/**
 * Stands in for gomobile's Java runtime go.Seq (golang.org/x/mobile bind/java), which the engine's
 * generated classes (com.talvenia.engine.Engine, Params) call. It loads no native library, and with
 * no Go side there are no Go objects whose references it would count: the calls do nothing.
 */
public class Seq {
    private Seq() {
    }

    /** Forces this class's static initialisation, as the real runtime's does before _init. */
    public static void touch() {
    }

    /** Registers a proxy for the Go object with this reference number. */
    public static void trackGoRef(int refnum, GoObject obj) {
    }

    /** Takes one more reference on the Go object while its number crosses to Go. */
    public static void incGoRef(int refnum, GoObject obj) {
    }

    /** A Java value that stands for a Go object. */
    public interface GoObject {
    }

    /** A proxy that hands out its reference number, taking a reference each time. */
    public interface Proxy extends GoObject {
        int incRefnum();
    }
}
