/*
 * Runnable that asks the account API to send a password-change code, then posts a
 * CodeDialogUpdater to the UI thread with the outcome and all dialog state. Any exception from the
 * request is caught and passed on as the error, with null meaning success, so run itself does not
 * throw. The Ref fields are shared mutable cells, so the updater reads and changes the same flags
 * and labels as the code that built the dialog.
 */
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

public final class PasswordCodeTask implements Runnable {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final int attempt;
    public final BooleanRef sendingFlag;
    public final BooleanRef codeModeFlag;
    public final EditText currentPasswordInput;
    public final EditText codeInput;
    public final ObjectRef currentLabelRef;
    public final LinearLayout errorBanner;
    public final TextView codeSentView;
    public final ObjectRef resendButtonRef;
    public final BooleanRef savingFlag;
    public final Button saveButton;
    public final boolean hasPassword;
    public final EditText newPasswordInput;
    public final EditText confirmPasswordInput;
    public final TextView errorText;

    /**
     * Parameter order differs from field order, and several parameters share a type, so swapped
     * EditText or BooleanRef arguments compile without any error.
     */
    public PasswordCodeTask(int attempt, AlertDialog dialog, Button saveButton, EditText currentPasswordInput, EditText codeInput, EditText newPasswordInput, EditText confirmPasswordInput, LinearLayout errorBanner, TextView codeSentView, TextView errorText, MainActivity activity, BooleanRef sendingFlag, BooleanRef codeModeFlag, BooleanRef savingFlag, ObjectRef currentLabelRef, ObjectRef resendButtonRef, boolean hasPassword) {
        this.activity = activity;
        this.dialog = dialog;
        this.attempt = attempt;
        this.sendingFlag = sendingFlag;
        this.codeModeFlag = codeModeFlag;
        this.currentPasswordInput = currentPasswordInput;
        this.codeInput = codeInput;
        this.currentLabelRef = currentLabelRef;
        this.errorBanner = errorBanner;
        this.codeSentView = codeSentView;
        this.resendButtonRef = resendButtonRef;
        this.savingFlag = savingFlag;
        this.saveButton = saveButton;
        this.hasPassword = hasPassword;
        this.newPasswordInput = newPasswordInput;
        this.confirmPasswordInput = confirmPasswordInput;
        this.errorText = errorText;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        Exception error = null;
        try {
            AccountClient apiClient = mainActivity.api;
            if (apiClient == null) {
                // An uninitialised api throws here; the catch below then reports it as the error
                // instead of letting it crash.
                Intrinsics.throwUninitializedPropertyAccessException("api");
                throw null;
            }
            AccountClient.requestWithDefaults(apiClient, "/me/password/code", "POST", null, 12);
        } catch (Exception e) {
            error = e;
        }
        // The post happens after the request whatever its outcome, so the dialog update always
        // runs on the UI thread.
        mainActivity.runOnUiThread(new CodeDialogUpdater(this.activity, this.dialog, this.attempt, this.sendingFlag, error, this.codeModeFlag, this.currentPasswordInput, this.codeInput, this.currentLabelRef, this.errorBanner, this.codeSentView, this.errorText, this.resendButtonRef, this.savingFlag, this.saveButton, this.hasPassword, this.newPasswordInput, this.confirmPasswordInput));
    }
}
