/*
 * Wraps a single lookup of key, through the prefetcher's fetcher, as a Callable whose call returns
 * the JSONObject that the lookup yields.
 */
package app.ui;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class JsonCallTask implements Callable {
    public final ChallengePrefetcher source;
    public final String key;
    public JsonCallTask(ChallengePrefetcher source, String key){
        this.source = source;
        this.key = key;
    }
    @Override
    public Object call() {
        return (JSONObject)((BridgeFunction)this.source.fetcher).invoke(this.key);
    }
}
