package app.ui;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvenia.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;

/**
 * Requests a password code and hands the outcome to a CodeDialogUpdater through runOnUiThread, so
 * the dialog views are only touched on the UI thread.
 */
public final class PasswordCodeTask implements Runnable {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final int attempt;
    public final BooleanRef onSuccess;
    public final BooleanRef onFailure;
    public final EditText newPasswordField;
    public final EditText confirmPasswordField;
    public final ObjectRef oldPasswordField;
    public final LinearLayout form;
    public final TextView statusText;
    public final ObjectRef onDone;
    public final BooleanRef onCancel;
    public final Button submitButton;
    public final boolean isReset;
    public final EditText codeInput;
    public final EditText emailInput;
    public final TextView hintText;

    public PasswordCodeTask(int attempt, AlertDialog alertDialog, Button submitButton, EditText newPasswordField, EditText confirmPasswordField, EditText codeInput, EditText emailInput, LinearLayout form, TextView statusText, TextView hintText, MainActivity mainActivity, BooleanRef onSuccess, BooleanRef onFailure, BooleanRef onCancel, ObjectRef oldPasswordField, ObjectRef onDone, boolean isReset) {
        this.activity = mainActivity;
        this.dialog = alertDialog;
        this.attempt = attempt;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
        this.newPasswordField = newPasswordField;
        this.confirmPasswordField = confirmPasswordField;
        this.oldPasswordField = oldPasswordField;
        this.form = form;
        this.statusText = statusText;
        this.onDone = onDone;
        this.onCancel = onCancel;
        this.submitButton = submitButton;
        this.isReset = isReset;
        this.codeInput = codeInput;
        this.emailInput = emailInput;
        this.hintText = hintText;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        // Stays null on success. The updater gets either null or the caught exception.
        Exception error = null;
        try {
            AccountClient apiClient = mainActivity.api;
            // A missing client fails inside the try block, so it reaches the dialog as the error
            // instead of escaping the thread.
            if (apiClient == null) {
                Intrinsics.throwUninitializedPropertyAccessException("api");
                throw null;
            }
            // The response is not used. Only whether the call throws matters here.
            AccountClient.requestWithDefaults(apiClient, "/me/password/code", "POST", null, 12);
        } catch (Exception e) {
            error = e;
        }
        // Every view and callback is forwarded unchanged, so the updater refreshes this same
        // dialog.
        mainActivity.runOnUiThread(new CodeDialogUpdater(this.activity, this.dialog, this.attempt, this.onSuccess, error, this.onFailure, this.newPasswordField, this.confirmPasswordField, this.oldPasswordField, this.form, this.statusText, this.hintText, this.onDone, this.onCancel, this.submitButton, this.isReset, this.codeInput, this.emailInput));
    }
}
