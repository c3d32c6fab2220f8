/*
 * Bundles the main screen's deferred callbacks into one Runnable. The kind field picks the branch
 * that run() takes and how it casts the four shared Object fields. Kinds 0, 1, 2 and 4 act on a
 * MainActivity and do nothing once it is finishing or destroyed. Kind 3 runs a task on the calling
 * thread, captures its value or exception as a Result, and posts a kind 4 task to the UI thread to
 * deliver it. Any other kind posts reliability counters to the server and hands the outcome to a
 * background UiCallback.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.talvenia.app.MainActivity;
import com.talvenia.app.R;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class ActivityTask implements Runnable {
    /**
     * The four Object fields carry different values for each kind, and each branch of run() casts
     * them to its own types, so a constructor and the kind it sets must agree on which value sits
     * in which field.
     */
    public final Object first;
    public final Object payload;
    public final Object second;
    public final Object target;
    public final int kind;

    /**
     * Builds the kind 1 error task; run() picks what to show from the error's type and then calls
     * onDone.
     */
    public ActivityTask(MainActivity activity, Exception error, kotlin.jvm.functions.Function0 onDone, kotlin.jvm.functions.Function1 messageFor) {
        this.kind = 1;
        this.target = activity;
        this.payload = error;
        this.first = onDone;
        this.second = messageFor;
    }

    /**
     * Argument order differs from the field order: second comes before payload and first last,
     * matching how cases 0 and 2 read them.
     */
    public ActivityTask(MainActivity activity, Object second, JSONObject payload, Object first, int kind) {
        this.kind = kind;
        this.target = activity;
        this.second = second;
        this.payload = payload;
        this.first = first;
    }

    /**
     * General constructor that stores its arguments under the fields of the same name; case 3 uses
     * it for the kind 4 delivery task because its local activity is typed as Activity and so does
     * not match the MainActivity overload.
     */
    public ActivityTask(Object target, Object payload, Object second, Object first, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.second = second;
        this.first = first;
    }

    public ActivityTask(kotlin.jvm.functions.Function0 task, MainActivity activity, kotlin.jvm.functions.Function1 onSuccess, kotlin.jvm.functions.Function1 onFailure) {
        this.kind = 3;
        this.first = task;
        this.target = activity;
        this.second = onSuccess;
        this.payload = onFailure;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = (MainActivity) this.target;
                kotlin.jvm.functions.Function1 onResult = (kotlin.jvm.functions.Function1) this.second;
                JSONObject result = (JSONObject) this.payload;
                kotlin.jvm.functions.Function0 onDone = (kotlin.jvm.functions.Function0) this.first;
                // If the activity is finishing or destroyed, neither onResult nor onDone runs.
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {

                    onResult.invoke(result);
                    onDone.invoke();
                    break;

                }
                return;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity) this.target;
                Exception error = (Exception) this.payload;
                kotlin.jvm.functions.Function0 onDone = (kotlin.jvm.functions.Function0) this.first;
                kotlin.jvm.functions.Function1 messageFor = (kotlin.jvm.functions.Function1) this.second;
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {

                    // Every branch calls onDone after updating the screen; a revoked device drops
                    // the account and rebuilds the screen with no notice.
                    if ((error instanceof DeviceRevokedException)) {
                        mainActivity.accountJson = null;
                        mainActivity.rebuildScreen(null);
                        onDone.invoke();
                    } else if ((error instanceof ServerException) && ((ServerException) error).status == 401) {
                        // A 401 also drops the stored account, but the rebuilt screen carries an
                        // INFO notice whose text comes from messageFor; other statuses fall
                        // through to the dialog below.
                        mainActivity.accountJson = null;
                        String message = (String) messageFor.invoke(error);
                        Intrinsics.checkNotNullParameter(message, "text");
                        mainActivity.rebuildScreen(new common.Notice(NoticeLevel.INFO, message, 0));
                        onDone.invoke();
                    } else {
                        // Any other error keeps the account and only shows a dialog titled with
                        // the app name.
                        String appName = mainActivity.getString(R.string.app_name);
                        Intrinsics.checkNotNullExpressionValue(appName, "getString(...)");
                        mainActivity.showInfoDialog(appName, (String) messageFor.invoke(error));
                        onDone.invoke();
                    }
                    break;
                }
                return;
            }
            case 2: {
                MainActivity mainActivity = (MainActivity) this.target;
                Object unlockResult = this.second;
                JSONObject cachedAccount = (JSONObject) this.payload;
                Answer bindings = (Answer) this.first;
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {

                    // True marks the app signed in, adopts the cached account only if none is loaded,
                    // and keeps any existing bindings. False rebuilds the screen without them.
                    if (!(unlockResult instanceof kotlin.Result.Failure)) {
                        // unlockResult is either a Boolean or a Result.Failure; on failure
                        // signedIn is left unchanged and only the error notice below is shown.
                        boolean unlocked = ((Boolean) unlockResult).booleanValue();
                        mainActivity.signedIn = unlocked;
                        if (unlocked) {
                            mainActivity.savedState = null;
                            if (mainActivity.accountJson == null && cachedAccount != null) {
                                mainActivity.cacheAccountData(cachedAccount);
                            }
                            if (mainActivity.networkSpot == null) {
                                mainActivity.networkSpot = bindings;
                            }

                            mainActivity.buildScreen();
                            mainActivity.refreshAccount(true, true);
                            mainActivity.handleDisconnectIntent();
                        } else {
                            mainActivity.rebuildScreen(null);
                        }
                    }

                    Throwable failure = (unlockResult instanceof kotlin.Result.Failure) ? ((kotlin.Result.Failure) unlockResult).exception : null;
                    if (failure != null) {
                        String storageLabel = mainActivity.getString(R.string.secure_storage);

                        // A Throwable that is not an Exception is wrapped, so errorMessage
                        // receives an Exception.
                        Exception cause = null;
                        if (failure instanceof Exception) {

                            cause = (Exception) failure;
                        }

                        if (cause == null) {
                            cause = new Exception(failure);
                        }

                        String message = VpnUtils.errorMessage(mainActivity, cause);
                        // The notice text joins the secure storage label and the error message
                        // through the labeled_value format string.
                        String labeledValue = mainActivity.getString(R.string.labeled_value, new Object[]{storageLabel, message});

                        mainActivity.rebuildScreen(new common.Notice(NoticeLevel.ERROR, labeledValue, 0));
                    }
                    break;

                }

                return;
            }
            case 3: {
                kotlin.jvm.functions.Function0 task = (kotlin.jvm.functions.Function0) this.first;
                Activity activity = (MainActivity) this.target;
                kotlin.jvm.functions.Function1 onSuccess = (kotlin.jvm.functions.Function1) this.second;
                kotlin.jvm.functions.Function1 onFailure = (kotlin.jvm.functions.Function1) this.payload;
                Object result;
                // An Exception from the task is stored as a Result.Failure instead of propagating,
                // so the kind 4 task can route it to onFailure; other Throwables leave run() and
                // nothing is posted.
                try {
                    result = task.invoke();
                } catch (Exception e) {
                    result = new kotlin.Result.Failure(e);
                }
                // The general constructor stores result in payload, onSuccess in second and
                // onFailure in first, which is exactly where case 4 reads them.
                activity.runOnUiThread(new ActivityTask(activity, result, onSuccess, onFailure, 4));
                break;
            }
            case 4: {
                MainActivity mainActivity = (MainActivity) this.target;
                kotlin.jvm.functions.Function1 onSuccess = (kotlin.jvm.functions.Function1) this.second;
                kotlin.jvm.functions.Function1 onFailure = (kotlin.jvm.functions.Function1) this.first;
                Object result = this.payload;
                // When the activity is gone the outcome is dropped and neither callback runs.
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {

                    if (!(result instanceof kotlin.Result.Failure)) {
                        onSuccess.invoke(result);
                    }

                    Throwable failure = (result instanceof kotlin.Result.Failure) ? ((kotlin.Result.Failure) result).exception : null;
                    if (failure != null) {
                        // A failure that is not an Exception is wrapped in one, so onFailure
                        // always receives an Exception.
                        Exception exception = null;
                        if (failure instanceof Exception) {
                            exception = (Exception) failure;
                        }
                        if (exception == null) {
                            exception = new Exception(failure);
                        }

                        onFailure.invoke(exception);
                    }
                    break;

                }
                return;
            }
            default: {
                // Reached for every kind outside 0 to 4, where target, payload, second and first
                // hold the client, the counters, a context and a label.
                AccountClient client = (AccountClient) this.target;
                JSONObject counters = (JSONObject) this.payload;
                Context context = (Context) this.second;
                String label = (String) this.first;

                // code stays null when the request throws anything but a ServerException, becomes
                // 200 on success, or takes the server's status; for example, a ServerException
                // with status 503 gives 503.
                Integer code = null;
                try {
                    AccountClient.requestWithDefaults(client, "/stats/reliability", "POST", counters, 8);
                    code = 200;
                } catch (Exception e) {
                    if (e instanceof ServerException) {
                        code = ((ServerException) e).status;
                    }
                }
                Log.i("TalveNia", "reliability counters: " + String.valueOf(code == null ? "no answer" : code));
                DeviceIdentity reliabilityReporter = DeviceIdentity.instance;
                // The label and result code go on to a UiCallback that runs in the background.
                DeviceIdentity.runInBackground(context, new UiCallback(label, code, 7));
                break;
            }
        }
    }
}
