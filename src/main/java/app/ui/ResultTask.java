/*
 * Runnable that calls supplier, casts the result to JSONObject and posts an ActivityTask with the
 * success callback and fallback to the UI thread. If the call or the cast throws, it posts an
 * ActivityTask carrying the exception, the fallback and the error callback instead.
 */
package app.ui;

import com.talvenia.app.MainActivity;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ResultTask implements Runnable {
    public final Function0 supplier;
    public final MainActivity activity;
    public final Function1 onSuccess;
    public final Function0 fallbackSupplier;
    public final Function1 onError;

    public ResultTask(Function0 supplier, MainActivity activity, Function1 onSuccess, Function0 fallbackSupplier, Function1 onError) {
        this.supplier = supplier;
        this.activity = activity;
        this.onSuccess = onSuccess;
        this.fallbackSupplier = fallbackSupplier;
        this.onError = onError;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        Function1 successCallback = this.onSuccess;
        Function0 fallback = this.fallbackSupplier;
        try {
            // A result that is not a JSONObject throws ClassCastException and takes the error
            // path; a null result is passed on as null.
            mainActivity.runOnUiThread(new ActivityTask(mainActivity, successCallback, (JSONObject) this.supplier.invoke(), fallback, 0));
        } catch (Exception e) {
            mainActivity.runOnUiThread(new ActivityTask(mainActivity, e, fallback, this.onError));
        }
    }
}
