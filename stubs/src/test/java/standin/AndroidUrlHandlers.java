// Stand-in for the phone's HTTP client: on Android, URL.openConnection() for http and https gives
// Android's own client (com.android.okhttp), which sends every method the app uses, PATCH included.
// The JVM that runs Robolectric gives its own client instead, which refuses PATCH. android-all holds
// Android's handlers; install() sets them for "http" and "https" through the JVM's one
// URLStreamHandlerFactory. The run's start (launcher, tests) calls it; the app's code is unchanged.
package standin;

import com.android.okhttp.HttpHandler;
import com.android.okhttp.HttpsHandler;

import java.net.URL;

public final class AndroidUrlHandlers {
    private AndroidUrlHandlers() {
    }

    /**
     * Installs the handlers once per JVM. The factory can be set only once, and Robolectric may load
     * this class again in another sandbox, so a later call leaves the first factory in place.
     */
    public static synchronized void install() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new HttpsHandler()
                    : "http".equals(protocol) ? new HttpHandler() : null);
        } catch (Error alreadySet) {
            // set already, by an earlier call here or in another sandbox
        }
    }
}
