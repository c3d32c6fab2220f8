package go;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for gomobile's Java runtime go.Seq (golang.org/x/mobile bind/java), which the engine's
 * generated classes (com.talvenia.engine.Engine, Params) call. It loads no native library: it keeps
 * the reference counts of the Go objects that Java proxies stand for in this JVM.
 */
public class Seq {
    /** Java proxies by reference number, and how many references each has taken. */
    private static final Map<Integer, GoObject> proxies = new HashMap<>();
    private static final Map<Integer, Integer> refCounts = new HashMap<>();

    private Seq() {
    }

    /** Forces this class's static initialisation, as the real runtime's does before _init. */
    public static void touch() {
    }

    /** Registers a proxy for the Go object with this reference number. */
    public static synchronized void trackGoRef(int refnum, GoObject obj) {
        proxies.put(refnum, obj);
    }

    /** Takes one more reference on the Go object while its number crosses to Go. */
    public static synchronized void incGoRef(int refnum, GoObject obj) {
        refCounts.merge(refnum, 1, Integer::sum);
    }

    /** A Java value that stands for a Go object. */
    public interface GoObject {
    }

    /** A proxy that hands out its reference number, taking a reference each time. */
    public interface Proxy extends GoObject {
        int incRefnum();
    }
}
