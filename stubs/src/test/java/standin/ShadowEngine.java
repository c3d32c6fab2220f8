// Stand-in for the native VPN engine (com.talvenia.engine.Engine, a gomobile library that can't be had here):
// a Robolectric shadow of its native methods, named in robolectric.properties. It moves no packets: it checks the
// config text that ConfigValidator builds and that it was given a tun descriptor, reports running until stop(), and
// answers the health probe by opening a TCP connection to the configured server.
package standin;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.talvenia.engine.Engine")
public class ShadowEngine {
    private static Map<String, String> config;
    private static long epoch;

    /** The config the running engine was started with, or null. */
    public static synchronized Map<String, String> runningConfig() {
        return config;
    }

    @Implementation
    protected static void _init() {
    }

    @Implementation
    protected static synchronized void startVless(String text, long tunFd) throws Exception {
        Map<String, String> parsed = new HashMap<>();
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            if (eq <= 0) {
                throw new Exception("bad config line: " + line);
            }
            parsed.put(line.substring(0, eq), line.substring(eq + 1));
        }
        for (String key : new String[] {"ADDRESS", "PORT", "ID", "SNI", "PBK", "FP", "DNS", "MODE"}) {
            if (!parsed.containsKey(key)) {
                throw new Exception("config lacks " + key);
            }
        }
        if (tunFd < 0) {
            throw new Exception("no tun descriptor");
        }
        config = parsed;
        epoch++;
    }

    @Implementation
    protected static synchronized void stop() {
        config = null;
    }

    @Implementation
    protected static synchronized boolean isRunning() {
        return config != null;
    }

    @Implementation
    protected static synchronized long epoch() {
        return epoch;
    }

    /** One probe of the server through the given endpoint (0 or 1): a TCP connect within the timeout. */
    @Implementation
    protected static String probeHealth(long timeoutMs, long endpoint) {
        Map<String, String> c;
        long e;
        synchronized (ShadowEngine.class) {
            c = config;
            e = epoch;
        }
        long start = System.nanoTime();
        String status = "down";
        int http = 0;
        if (c != null) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(c.get("ADDRESS"), Integer.parseInt(c.get("PORT"))), (int) timeoutMs);
                status = "ok";
                http = 204;
            } catch (Exception ignored) {
                status = "timeout";
            }
        }
        long elapsed = (System.nanoTime() - start) / 1_000_000;
        return "{\"epoch\":" + e + ",\"endpoint\":" + endpoint + ",\"elapsedMs\":" + elapsed
                + ",\"status\":\"" + status + "\",\"httpStatus\":" + http + "}";
    }

    /** Nothing is filtered without traffic: the counts since the last call are zero. */
    @Implementation
    protected static String takeBlocked() {
        return "ads=0 trackers=0 malicious=0";
    }

    @Implementation
    protected static String preconnectPolicy() {
        return "off";
    }
}
