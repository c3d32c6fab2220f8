package app.ui;

import android.content.DialogInterface;

import com.talvenia.app.MainActivity;

import org.json.JSONObject;

/**
 * Ignores which button was pressed. Every click queues a DeferredCall of kind 2 for this JSON on
 * the worker, together with an ItemFadeCallback that gets the same JSON and flag.
 */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final JSONObject json; public final boolean enabled; public final MainActivity activity;

    public ConfirmClickListener(MainActivity activity, JSONObject json, boolean enabled) {
        this.activity = activity;
        this.json = json;
        this.enabled = enabled;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        JSONObject json2 = this.json;
        MainActivity activity = this.activity;
        DeferredCall task = new DeferredCall(json2, activity, 2);
        boolean enabled = this.enabled;
        MainActivity.runOnWorker(activity, task, new ItemFadeCallback(activity, json2, enabled));
    }
}
