/*
 * Carries out a password update in two phases that share one task type. Mode 0 POSTs the body to
 * /me/password through the activity's AccountClient, then posts a mode 1 copy of itself to the UI
 * thread carrying either the response JSON or a Result.Failure that wraps the exception. Mode 1
 * applies that outcome to the password dialog, but only if the activity is alive, still signed in
 * and its signInGeneration still equals this attempt; if the activity is alive but those checks
 * fail, it just dismisses the dialog. The view and Ref fields are passed along unchanged so the UI
 * phase can reset the form, show errors and move focus.
 */
package app.ui;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvenia.app.MainActivity;
import com.talvenia.app.R;

import common.Notice;

import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class PasswordUpdateTask implements Runnable {
    /**
     * 0 for the request phase, 1 for the UI phase; the constructor used decides which.
     */
    public final int mode;
    public final MainActivity activity;
    /**
     * Compared with the activity's signInGeneration in the UI phase. A mismatch marks the reply as
     * stale.
     */
    public final int attempt;
    public final AlertDialog dialog;
    /**
     * In the request phase this is the JSON body to send. In the UI phase it is the response JSON
     * or a kotlin.Result.Failure.
     */
    public final Object payload;
    /**
     * Ref holders are passed by reference into MainActivity.applySavingState. codeStepRef.element
     * also decides which server error names move focus.
     */
    public final kotlin.jvm.internal.Ref.BooleanRef codeStepRef;
    public final EditText codeInput;
    public final EditText passwordInput;
    public final kotlin.jvm.internal.Ref.BooleanRef savingRef;
    public final Button saveButton;
    public final ArrayList formViews;
    public final ArrayList otherViews;
    public final Button cancelButton;
    public final kotlin.jvm.internal.Ref.ObjectRef resendButtonRef;
    public final kotlin.jvm.internal.Ref.BooleanRef sendingCodeRef;
    public final boolean hasPassword;
    public final EditText newPasswordInput;
    public final EditText confirmPasswordInput;
    public final TextView errorText;
    public final TextView codeSentView;
    public final LinearLayout errorBanner;

    /**
     * Request-phase constructor. Its parameter order (payload before attempt) differs from the
     * UI-phase one, which keeps the two signatures distinct.
     */
    public PasswordUpdateTask(MainActivity activity, JSONObject payload, int attempt, AlertDialog dialog, kotlin.jvm.internal.Ref.BooleanRef codeStepRef, EditText codeInput, EditText passwordInput, kotlin.jvm.internal.Ref.BooleanRef savingRef, Button saveButton, ArrayList formViews, ArrayList otherViews, Button cancelButton, kotlin.jvm.internal.Ref.ObjectRef resendButtonRef, kotlin.jvm.internal.Ref.BooleanRef sendingCodeRef, boolean hasPassword, EditText newPasswordInput, EditText confirmPasswordInput, TextView errorText, TextView codeSentView, LinearLayout errorBanner) {
        this.mode = 0;
        this.activity = activity;
        this.payload = payload;
        this.attempt = attempt;
        this.dialog = dialog;
        this.codeStepRef = codeStepRef;
        this.codeInput = codeInput;
        this.passwordInput = passwordInput;
        this.savingRef = savingRef;
        this.saveButton = saveButton;
        this.formViews = formViews;
        this.otherViews = otherViews;
        this.cancelButton = cancelButton;
        this.resendButtonRef = resendButtonRef;
        this.sendingCodeRef = sendingCodeRef;
        this.hasPassword = hasPassword;
        this.newPasswordInput = newPasswordInput;
        this.confirmPasswordInput = confirmPasswordInput;
        this.errorText = errorText;
        this.codeSentView = codeSentView;
        this.errorBanner = errorBanner;
    }

    /**
     * UI-phase constructor. The payload is either the response JSON or the caught exception
     * wrapped in kotlin.Result.Failure.
     */
    public PasswordUpdateTask(MainActivity activity, int attempt, AlertDialog dialog, Object payload, kotlin.jvm.internal.Ref.BooleanRef codeStepRef, EditText codeInput, EditText passwordInput, kotlin.jvm.internal.Ref.BooleanRef savingRef, Button saveButton, ArrayList formViews, ArrayList otherViews, Button cancelButton, kotlin.jvm.internal.Ref.ObjectRef resendButtonRef, kotlin.jvm.internal.Ref.BooleanRef sendingCodeRef, boolean hasPassword, EditText newPasswordInput, EditText confirmPasswordInput, TextView errorText, TextView codeSentView, LinearLayout errorBanner) {
        this.mode = 1;
        this.activity = activity;
        this.attempt = attempt;
        this.dialog = dialog;
        this.payload = payload;
        this.codeStepRef = codeStepRef;
        this.codeInput = codeInput;
        this.passwordInput = passwordInput;
        this.savingRef = savingRef;
        this.saveButton = saveButton;
        this.formViews = formViews;
        this.otherViews = otherViews;
        this.cancelButton = cancelButton;
        this.resendButtonRef = resendButtonRef;
        this.sendingCodeRef = sendingCodeRef;
        this.hasPassword = hasPassword;
        this.newPasswordInput = newPasswordInput;
        this.confirmPasswordInput = confirmPasswordInput;
        this.errorText = errorText;
        this.codeSentView = codeSentView;
        this.errorBanner = errorBanner;
    }

    @Override
    public final void run() {
        try {
            switch (this.mode) {
                case 0: {
                    MainActivity mainActivity = this.activity;
                    JSONObject body = (JSONObject) this.payload;
                    Object result;
                    try {
                        // A null api raises an uninitialised-property exception, which the catch
                        // below turns into a Failure like any other request error.
                        AccountClient api = mainActivity.api;
                        if (api == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("api");
                            throw null;
                        }
                        result = AccountClient.requestWithDefaults(api, "/me/password", "POST", body, 8);
                    } catch (Exception e) {
                        // Exceptions are wrapped rather than thrown, so the UI phase still runs
                        // and can report them.
                        result = new kotlin.Result.Failure(e);
                    }
                    // Hands the outcome to a new mode 1 task on the UI thread, copying every field
                    // across.
                    mainActivity.runOnUiThread(new PasswordUpdateTask(mainActivity, this.attempt, this.dialog, result, this.codeStepRef, this.codeInput, this.passwordInput, this.savingRef, this.saveButton, this.formViews, this.otherViews, this.cancelButton, this.resendButtonRef, this.sendingCodeRef, this.hasPassword, this.newPasswordInput, this.confirmPasswordInput, this.errorText, this.codeSentView, this.errorBanner));
                    return;
                }
                default: {
                    MainActivity mainActivity = this.activity;
                    // A finishing or destroyed activity gets no update at all, not even a dialog
                    // dismissal.
                    if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                        boolean signedIn = mainActivity.signedIn;
                        AlertDialog alertDialog = this.dialog;
                        // Acts only while signed in and only if this attempt still equals
                        // signInGeneration. Otherwise the reply is stale and the dialog is just
                        // dismissed.
                        if (signedIn && this.attempt == mainActivity.signInGeneration) {
                            boolean failed = this.payload instanceof kotlin.Result.Failure;
                            if (!failed) {
                                JSONObject response = (JSONObject) this.payload;
                                JSONObject account = mainActivity.accountJson;
                                // When the response has a user object, it is put into a copy of
                                // the cached account JSON (an empty object if nothing is cached).
                                // Otherwise the cached account is stored back as it was.
                                JSONObject user = response.optJSONObject("user");
                                if (user != null) {
                                    String accountText;
                                    if (account == null || (accountText = account.toString()) == null) {
                                        accountText = "{}";
                                    }
                                    account = new JSONObject(accountText).put("user", user);
                                }
                                // Success path: cache the account, close the dialog, refresh the
                                // screen and show a confirmation dialog.
                                mainActivity.cacheAccountData(account);
                                alertDialog.dismiss();
                                mainActivity.refreshKeepingScroll();
                                mainActivity.createDialogBuilder().setTitle(mainActivity.getString(R.string.password_saved)).setMessage(mainActivity.getString(R.string.password_saved_text)).setPositiveButton(mainActivity.getString(R.string.ok), null).show();
                            }
                            Throwable cause = failed ? ((kotlin.Result.Failure) this.payload).exception : null;
                            if (cause != null) {
                                // A throwable that is not an Exception is wrapped, so the helpers
                                // below always receive an Exception.
                                Exception exc = cause instanceof Exception ? (Exception) cause : null;
                                if (exc == null) {
                                    exc = new Exception(cause);
                                }
                                boolean serviceError = exc instanceof ServerException;
                                // A 401 closes the dialog, drops the cached account JSON and
                                // rebuilds the screen with an info notice built from the error
                                // message.
                                if (serviceError && ((ServerException) exc).status == 401) {
                                    alertDialog.dismiss();
                                    mainActivity.accountJson = null;
                                    String message = VpnUtils.errorMessage(mainActivity, exc);
                                    NoticeLevel level = NoticeLevel.INFO;
                                    mainActivity.rebuildScreen(new Notice(level, message, 0));
                                    return;
                                }
                                // Any other error keeps the dialog open. The form is reset through
                                // applySavingState with false, then the error message is shown.
                                MainActivity.applySavingState(this.savingRef, this.saveButton, mainActivity, this.formViews, this.otherViews, this.cancelButton, alertDialog, this.resendButtonRef, this.sendingCodeRef, this.codeStepRef, this.hasPassword, this.newPasswordInput, this.confirmPasswordInput, this.codeInput, this.passwordInput, false);
                                String errorMessage = VpnUtils.errorMessage(mainActivity, exc);
                                MainActivity.showErrorMessage(this.errorText, this.codeSentView, this.errorBanner, errorMessage);
                                EditText focusTarget = this.codeInput;
                                // Focus goes to codeInput for INVALID_CODE when codeStepRef is
                                // true, and to passwordInput for INVALID_PASSWORD when it is
                                // false. Any other error moves focus nowhere. The focused field's
                                // text is selected.
                                if (!this.codeStepRef.element || !serviceError || !Intrinsics.areEqual(((ServerException) exc).errorName, "INVALID_CODE")) {
                                    if (!this.codeStepRef.element && serviceError && Intrinsics.areEqual(((ServerException) exc).errorName, "INVALID_PASSWORD")) {
                                        focusTarget = this.passwordInput;
                                    } else {
                                        focusTarget = null;
                                    }
                                }
                                if (focusTarget != null) {
                                    focusTarget.requestFocus();
                                    focusTarget.selectAll();
                                    return;
                                }
                            }
                            return;
                        } else {
                            // Stale reply, or the user has signed out: the dialog is closed and
                            // the result is discarded.
                            alertDialog.dismiss();
                        }
                    }
                    return;
                }
            }
        } catch (Throwable thrown) {
            // Any throwable escaping either phase is rethrown unchanged.
            throw rethrow(thrown);
        }
    }

    // Lets checked exceptions such as JSONException pass through run() undeclared.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
