package app.ui;

import com.talvenia.app.MainActivity;

import org.json.JSONObject;

import r.a_2;
import r.l_2;

public final class ResultTask implements Runnable {
    public final a_2 supplier;
    public final MainActivity activity;
    public final l_2 onSuccess;
    public final a_2 fallbackSupplier;
    public final l_2 onError;

    public ResultTask(a_2 supplier, MainActivity mainActivity, l_2 onSuccess, a_2 fallbackSupplier, l_2 onError) {
        this.supplier = supplier;
        this.activity = mainActivity;
        this.onSuccess = onSuccess;
        this.fallbackSupplier = fallbackSupplier;
        this.onError = onError;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        l_2 successCallback = this.onSuccess;
        a_2 fallback = this.fallbackSupplier;
        Logger logger = MainActivity.serverCache;
        // The supplier runs on the calling thread, and both outcomes are posted to the UI thread.
        // A throwing supplier, or a result that is not a JSONObject, goes to onError together with
        // the fallback.
        try {
            mainActivity.runOnUiThread(new ActivityTask(mainActivity, successCallback, (JSONObject) this.supplier.a(), fallback, 0));
        } catch (Exception e) {
            mainActivity.runOnUiThread(new ActivityTask(mainActivity, e, fallback, this.onError));
        }
    }
}
