package app.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.talvenia.app.MainActivity;
import com.talvenia.app.R;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * Runnable whose fields are reused differently for each kind. Kinds 0–2 and 4 act on MainActivity
 * and do nothing once it is finishing or destroyed. Kind 3 invokes a task and posts the outcome to
 * the UI thread as kind 4. Other kinds post reliability counters.
 */
public final class ActivityTask implements Runnable {
    public final Object first;
    public final Object payload;
    public final Object second;
    public final Object target;
    public final int kind;

    public ActivityTask(MainActivity activity, Exception error, kotlin.jvm.functions.Function0 onDone, kotlin.jvm.functions.Function1 messageFor) {
        this.kind = 1;
        this.target = activity;
        this.payload = error;
        this.first = onDone;
        this.second = messageFor;
    }

    /**
     * Argument order differs from the field names: obj is stored in second and obj2 in first,
     * matching how case 2 reads them.
     */
    public ActivityTask(MainActivity activity, Object obj, JSONObject jSONObject, Object obj2, int i) {
        this.kind = i;
        this.target = activity;
        this.second = obj;
        this.payload = jSONObject;
        this.first = obj2;
    }

    public ActivityTask(Object target, Object payload, Object second, Object first, int i) {
        this.kind = i;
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
                JSONObject jSONObject = (JSONObject) this.payload;
                kotlin.jvm.functions.Function0 onDone = (kotlin.jvm.functions.Function0) this.first;
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {

                    // onResult always runs before onDone.
                    onResult.invoke(jSONObject);
                    onDone.invoke();
                    break;

                }
                return;
            }
            case 1: {
                MainActivity mainActivity2 = (MainActivity) this.target;
                Exception error = (Exception) this.payload;
                kotlin.jvm.functions.Function0 onDone2 = (kotlin.jvm.functions.Function0) this.first;
                kotlin.jvm.functions.Function1 messageFor = (kotlin.jvm.functions.Function1) this.second;
                if (!mainActivity2.isFinishing() && !mainActivity2.isDestroyed()) {

                    // Same classification as fetch failures: revoked drops the account, 401 shows
                    // a sign-in notice, anything else gets a dialog titled with the app name.
                    // onDone runs in every branch.
                    if ((error instanceof DeviceRevokedException)) {
                        mainActivity2.accountJson = null;
                        mainActivity2.rebuildScreen(null);
                        onDone2.invoke();
                    } else if ((error instanceof ServerException) && ((ServerException) error).status == 401) {
                        mainActivity2.accountJson = null;
                        String str2 = (String) messageFor.invoke(error);
                        Intrinsics.checkNotNullParameter(str2, "text");
                        mainActivity2.rebuildScreen(new common.Notice(NoticeLevel.INFO, str2, 0));
                        onDone2.invoke();
                    } else {
                        String string = mainActivity2.getString(R.string.app_name);
                        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                        mainActivity2.showInfoDialog(string, (String) messageFor.invoke(error));
                        onDone2.invoke();
                    }
                    break;
                }
                return;
            }
            case 2: {
                MainActivity mainActivity3 = (MainActivity) this.target;
                Object unlockResult = this.second;
                JSONObject cachedAccount = (JSONObject) this.payload;
                Answer bindings = (Answer) this.first;
                if (!mainActivity3.isFinishing() && !mainActivity3.isDestroyed()) {

                    // True marks the app signed in, adopts the cached account only if none is loaded,
                    // and keeps any existing bindings. False rebuilds the screen without them.
                    if (!(unlockResult instanceof kotlin.Result.Failure)) {
                        boolean booleanValue = ((Boolean) unlockResult).booleanValue();
                        mainActivity3.signedIn = booleanValue;
                        if (booleanValue) {
                            mainActivity3.savedState = null;
                            if (mainActivity3.accountJson == null && cachedAccount != null) {
                                mainActivity3.cacheAccountData(cachedAccount);
                            }
                            if (mainActivity3.networkSpot == null) {
                                mainActivity3.networkSpot = bindings;
                            }

                            mainActivity3.buildScreen();
                            mainActivity3.refreshAccount(true, true);
                            mainActivity3.handleDisconnectIntent();
                        } else {
                            mainActivity3.rebuildScreen(null);
                        }
                    }

                    // A failed unlock shows the error labelled with the secure-storage name.
                    Throwable errorMessage = (unlockResult instanceof kotlin.Result.Failure) ? ((kotlin.Result.Failure) unlockResult).exception : null;
                    if (errorMessage != null) {
                        String storageLabel = mainActivity3.getString(R.string.secure_storage);

                        Exception cause = null;
                        if (errorMessage instanceof Exception) {

                            cause = (Exception) errorMessage;
                        }

                        if (cause == null) {
                            cause = new Exception(errorMessage);
                        }

                        String message = VpnUtils.errorMessage(mainActivity3, cause);
                        String labeledValue = mainActivity3.getString(R.string.labeled_value, new Object[]{storageLabel, message});

                        mainActivity3.rebuildScreen(new common.Notice(NoticeLevel.ERROR, labeledValue, 0));
                    }
                    break;

                }

                return;
            }
            case 3: {
                kotlin.jvm.functions.Function0 task = (kotlin.jvm.functions.Function0) this.first;
                Activity mainActivity4 = (MainActivity) this.target;
                kotlin.jvm.functions.Function1 onSuccess = (kotlin.jvm.functions.Function1) this.second;
                kotlin.jvm.functions.Function1 onFailure = (kotlin.jvm.functions.Function1) this.payload;
                Object result;
                try {
                    result = task.invoke();
                } catch (Exception e) {
                    result = new kotlin.Result.Failure(e);
                }
                // This overload stores onSuccess in second and onFailure in first, which is why
                // case 4 reads onFailure from first.
                mainActivity4.runOnUiThread(new ActivityTask(mainActivity4, result, onSuccess, onFailure, 4));
                break;
            }
            case 4: {
                MainActivity mainActivity5 = (MainActivity) this.target;
                kotlin.jvm.functions.Function1 onSuccess2 = (kotlin.jvm.functions.Function1) this.second;
                kotlin.jvm.functions.Function1 onFailure2 = (kotlin.jvm.functions.Function1) this.first;
                Object obj = this.payload;
                if (!mainActivity5.isFinishing() && !mainActivity5.isDestroyed()) {

                    if (!(obj instanceof kotlin.Result.Failure)) {
                        onSuccess2.invoke(obj);
                    }

                    Throwable errorMessage3 = (obj instanceof kotlin.Result.Failure) ? ((kotlin.Result.Failure) obj).exception : null;
                    if (errorMessage3 != null) {
                        Exception exception = null;
                        if (errorMessage3 instanceof Exception) {
                            exception = (Exception) errorMessage3;
                        }
                        if (exception == null) {
                            exception = new Exception(errorMessage3);
                        }

                        onFailure2.invoke(exception);
                    }
                    break;

                }
                return;
            }
            default: {
                AccountClient client = (AccountClient) this.target;
                JSONObject counters = (JSONObject) this.payload;
                Context context = (Context) this.second;
                String label = (String) this.first;

                // code stays null for failures other than ServerException and is logged as "no
                // answer". 200 is assumed whenever send returns.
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
                DeviceIdentity.runInBackground(context, new UiCallback(label, code, 7));
                break;
            }
        }
    }
}
