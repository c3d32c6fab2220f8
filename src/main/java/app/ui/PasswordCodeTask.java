package app.ui;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvenia.app.MainActivity;

import s.f_2;
import s.h_2;
import s.k_2;

/**
 * Requests a password code and hands the outcome to a CodeDialogUpdater through runOnUiThread, so
 * the dialog views are only touched on the UI thread.
 */
public final class PasswordCodeTask implements Runnable {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final int attempt;
    public final h_2 onSuccess;
    public final h_2 onFailure;
    public final EditText newPasswordField;
    public final EditText confirmPasswordField;
    public final k_2 oldPasswordField;
    public final LinearLayout form;
    public final TextView statusText;
    public final k_2 onDone;
    public final h_2 onCancel;
    public final Button submitButton;
    public final boolean isReset;
    public final EditText codeInput;
    public final EditText emailInput;
    public final TextView hintText;

    public PasswordCodeTask(int attempt, AlertDialog alertDialog, Button submitButton, EditText newPasswordField, EditText confirmPasswordField, EditText codeInput, EditText emailInput, LinearLayout form, TextView statusText, TextView hintText, MainActivity mainActivity, h_2 onSuccess, h_2 onFailure, h_2 onCancel, k_2 oldPasswordField, k_2 onDone, boolean isReset) {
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
        Logger logger = MainActivity.serverCache;
        // Stays null on success. The updater gets either null or the caught exception.
        Exception error = null;
        try {
            ApiClient apiClient = mainActivity.api;
            // A missing client fails inside the try block, so it reaches the dialog as the error
            // instead of escaping the thread.
            if (apiClient == null) {
                f_2.g("api");
                throw null;
            }
            // The response is not used. Only whether the call throws matters here.
            ApiClient.request$default(apiClient, "/me/password/code", "POST", null, 12);
        } catch (Exception e) {
            error = e;
        }
        // Every view and callback is forwarded unchanged, so the updater refreshes this same
        // dialog.
        mainActivity.runOnUiThread(new CodeDialogUpdater(this.activity, this.dialog, this.attempt, this.onSuccess, error, this.onFailure, this.newPasswordField, this.confirmPasswordField, this.oldPasswordField, this.form, this.statusText, this.hintText, this.onDone, this.onCancel, this.submitButton, this.isReset, this.codeInput, this.emailInput));
    }
}
