/*
 * Handles a click in a password dialog by starting a PasswordCodeTask. All dialog state is
 * captured at construction. The Ref objects are shared by reference, so flag changes made here or
 * by the task are seen by every holder of the same Ref. A click marks a request as in progress,
 * refreshes the resend and save buttons, then hands the work to the activity's background executor
 * so it runs off the click's thread.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvenia.app.MainActivity;

public final class SubmitClickListener implements View.OnClickListener {
    /**
     * Each Ref holder lets several objects share one mutable value, read and written through its
     * element field.
     */
    public final kotlin.jvm.internal.Ref.BooleanRef sendingFlag;
    public final kotlin.jvm.internal.Ref.BooleanRef savingFlag;
    public final EditText codeInput;
    public final EditText currentPasswordInput;
    public final MainActivity activity;
    public final kotlin.jvm.internal.Ref.ObjectRef resendButtonRef;
    public final kotlin.jvm.internal.Ref.BooleanRef codeModeFlag;
    public final Button saveButton;
    public final boolean hasPassword;
    public final EditText newPasswordInput;
    public final EditText confirmPasswordInput;
    public final AlertDialog dialog;
    /**
     * attempt is passed through unchanged to the task.
     */
    public final int attempt;
    public final kotlin.jvm.internal.Ref.ObjectRef currentLabelRef;
    public final LinearLayout errorBanner;
    public final TextView codeSentView;
    public final TextView errorText;

    public SubmitClickListener(int attempt, AlertDialog dialog, Button saveButton, EditText codeInput, EditText currentPasswordInput, EditText newPasswordInput, EditText confirmPasswordInput, LinearLayout errorBanner, TextView codeSentView, TextView errorText, MainActivity activity, kotlin.jvm.internal.Ref.BooleanRef sendingFlag, kotlin.jvm.internal.Ref.BooleanRef savingFlag, kotlin.jvm.internal.Ref.BooleanRef codeModeFlag, kotlin.jvm.internal.Ref.ObjectRef resendButtonRef, kotlin.jvm.internal.Ref.ObjectRef currentLabelRef, boolean hasPassword) {
        this.sendingFlag = sendingFlag;
        this.savingFlag = savingFlag;
        this.codeInput = codeInput;
        this.currentPasswordInput = currentPasswordInput;
        this.activity = activity;
        this.resendButtonRef = resendButtonRef;
        this.codeModeFlag = codeModeFlag;
        this.saveButton = saveButton;
        this.hasPassword = hasPassword;
        this.newPasswordInput = newPasswordInput;
        this.confirmPasswordInput = confirmPasswordInput;
        this.dialog = dialog;
        this.attempt = attempt;
        this.currentLabelRef = currentLabelRef;
        this.errorBanner = errorBanner;
        this.codeSentView = codeSentView;
        this.errorText = errorText;
    }

    @Override
    public final void onClick(View view) {
        // A click does nothing while sendingFlag or savingFlag is set, or when the code field or
        // the current-password field is null.
        if (!sendingFlag.element && !savingFlag.element) {
            EditText codeInput = this.codeInput;
            if (codeInput != null) {
                EditText currentPasswordInput = this.currentPasswordInput;
                if (currentPasswordInput != null) {
                    // Setting the flag first makes the two refreshes below see a request in
                    // flight, and makes any further click return at the guard until the flag is
                    // cleared again.
                    sendingFlag.element = true;
                    MainActivity.updateResendButton(this.resendButtonRef, this.activity, this.sendingFlag, this.codeModeFlag, this.savingFlag);
                    // Both helpers are static on MainActivity and receive the shared state
                    // explicitly instead of reading this listener.
                    MainActivity.updateSaveEnabled(this.saveButton, this.hasPassword, this.newPasswordInput, this.confirmPasswordInput, this.savingFlag, this.sendingFlag, this.codeModeFlag, codeInput, currentPasswordInput);
                    // Argument order differs from this constructor: currentPasswordInput comes
                    // before codeInput, codeModeFlag before savingFlag, and currentLabelRef before
                    // resendButtonRef.
                    this.activity.backgroundExecutor.execute(new PasswordCodeTask(this.attempt, this.dialog, this.saveButton, currentPasswordInput, codeInput, this.newPasswordInput, this.confirmPasswordInput, this.errorBanner, this.codeSentView, this.errorText, this.activity, this.sendingFlag, this.codeModeFlag, this.savingFlag, this.currentLabelRef, this.resendButtonRef, this.hasPassword));
                }
            }
        }
    }
}
