package app.ui;

import android.content.DialogInterface;

import com.talvenia.app.MainActivity;

import org.json.JSONObject;

/**
 * Ignores which button was pressed. Every click queues a DeferredCall of kind 2 for this JSON on
 * the worker, together with an ItemFadeCallback that gets the same JSON and flag.
 */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final JSONObject json; public final boolean isLink; public final MainActivity activity;

    public ConfirmClickListener(MainActivity activity, JSONObject json, boolean isLink) {
        this.activity = activity;
        this.json = json;
        this.isLink = isLink;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        JSONObject json = this.json;
        MainActivity activity = this.activity;
        DeferredCall task = new DeferredCall(json, activity, 2);
        boolean isLink = this.isLink;
        MainActivity.runOnWorker(activity, task, new ItemFadeCallback(activity, json, isLink));
    }
}
