/*
 * Handles the submit click of a password change dialog and starts the background update. It reads
 * a secret from either the code field or the current password field, depending on codeStepRef, and
 * reads the new and confirmation passwords. The click is dropped while a save or code send is in
 * progress, or while a required field is empty. A new password that fails the check or does not
 * match shows an error and focuses the field to fix. Otherwise it builds a JSON body, switches the
 * dialog into its saving state through MainActivity.applySavingState, and queues a
 * PasswordUpdateTask on the activity's background executor. The BooleanRef and ObjectRef fields
 * are mutable holders shared with that task, so both sides see the same saving, sending and code
 * step flags.
 */
package app.ui;

import android.app.AlertDialog;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvenia.app.MainActivity;
import com.talvenia.app.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class PasswordChangeClickListener implements View.OnClickListener {
    /**
     * A shared holder for the saving flag. It is read here to block double submits and is passed
     * on to applySavingState and the update task, which update it.
     */
    public final BooleanRef savingRef;
    public final EditText newPasswordInput;
    public final BooleanRef sendingCodeRef;
    public final EditText confirmPasswordInput;
    /**
     * A shared holder that is true while the dialog is in its code step. It decides which field
     * supplies the secret and whether that secret is sent as "code".
     */
    public final BooleanRef codeStepRef;
    public final EditText currentPasswordInput;
    public final boolean hasPassword;
    public final MainActivity activity;
    public final Button cancelButton;
    public final LinearLayout errorBanner;
    public final TextView codeSentView;
    /**
     * Not read here; it is only passed through to PasswordUpdateTask.
     */
    public final int attempt;
    public final AlertDialog dialog;
    public final ObjectRef resendButtonRef;
    public final TextView errorText;
    public final EditText codeInput;
    public final ArrayList formViews;
    public final ArrayList otherViews;
    public final Button submitButton;

    /**
     * Only stores its arguments. Every view and holder is handed on unchanged to applySavingState
     * and PasswordUpdateTask.
     */
    public PasswordChangeClickListener(EditText newPasswordInput, EditText confirmPasswordInput, boolean hasPassword, BooleanRef savingRef, BooleanRef sendingCodeRef, MainActivity activity, BooleanRef codeStepRef, LinearLayout errorBanner, EditText codeInput, EditText currentPasswordInput, TextView errorText, TextView codeSentView, Button submitButton, ArrayList formViews, ArrayList otherViews, Button cancelButton, AlertDialog dialog, ObjectRef resendButtonRef, int attempt) {
        this.newPasswordInput = newPasswordInput;
        this.confirmPasswordInput = confirmPasswordInput;
        this.hasPassword = hasPassword;
        this.savingRef = savingRef;
        this.sendingCodeRef = sendingCodeRef;
        this.activity = activity;
        this.codeStepRef = codeStepRef;
        this.errorBanner = errorBanner;
        this.codeInput = codeInput;
        this.currentPasswordInput = currentPasswordInput;
        this.errorText = errorText;
        this.codeSentView = codeSentView;
        this.submitButton = submitButton;
        this.formViews = formViews;
        this.otherViews = otherViews;
        this.cancelButton = cancelButton;
        this.dialog = dialog;
        this.resendButtonRef = resendButtonRef;
        this.attempt = attempt;
    }

    @Override
    public final void onClick(View view) {
        try {
            BooleanRef codeMode = this.codeStepRef;
            boolean useCode = codeMode.element;
            EditText codeField = this.codeInput;
            EditText passwordField = this.currentPasswordInput;
            // In the code step the typed code stands in for the current password.
            EditText secretInput = useCode ? codeField : passwordField;
            Editable secretText;
            String secret;
            // A missing field or missing text gives null, which the next step turns into an empty
            // string so the length checks below never see null.
            if (secretInput != null && (secretText = secretInput.getText()) != null) {
                secret = secretText.toString();
            } else {
                secret = null;
            }
            if (secret == null) {
                secret = "";
            }
            String newPassword = this.newPasswordInput.getText().toString();
            String confirmPassword = this.confirmPasswordInput.getText().toString();
            BooleanRef savingRef = this.savingRef;
            // A save or code send still in flight makes the click do nothing, so a second request
            // cannot start.
            boolean busy = savingRef.element || this.sendingCodeRef.element;
            if (busy) {
                return;
            }
            // An empty required field ends the click silently, with no message. The && binds
            // before the ||s, so the current secret counts only when hasPassword is
            // set.
            if (this.hasPassword && secret.length() <= 0 || newPassword.length() <= 0 || confirmPassword.length() <= 0) return;
            // A token that fails isPlausibleToken gives LENGTH, which is checked before equality.
            // A plausible token that differs from the confirmation, such as "abcdefgh" against
            // "abcdefgx", gives MISMATCH. null means both checks passed.
            MismatchKind problem = EndpointHelper.isPlausibleToken(newPassword) ? (!newPassword.equals(confirmPassword) ? MismatchKind.MISMATCH : null) : MismatchKind.LENGTH;
            String code = null;
            if (problem != null) {
                switch (problem) {
                    case LENGTH: {
                        MainActivity.showErrorMessage(this.errorText, this.codeSentView, this.errorBanner, this.activity.getString(R.string.error_password_length));
                        this.newPasswordInput.requestFocus();
                        return;
                    }
                    case MISMATCH: {
                        MainActivity.showErrorMessage(this.errorText, this.codeSentView, this.errorBanner, this.activity.getString(R.string.error_password_mismatch));
                        this.confirmPasswordInput.requestFocus();
                        return;
                    }
                }
                // Any other problem kind also ends the click without sending.
                return;
            }
            // code stays null outside the code step, so the body then falls back to
            // currentPassword.
            if (this.codeStepRef.element) {
                code = secret;
            }
            JSONObject body = new JSONObject();
            // Without hasPassword the body carries only newPassword, even if a secret
            // was typed.
            if (this.hasPassword) {
                // The body carries either "code" or "currentPassword", never both.
                if (code != null) {
                    body.put("code", code);
                } else {
                    body.put("currentPassword", secret);
                }
            }
            body.put("newPassword", newPassword);
            // The old error is hidden but keeps its layout space.
            this.errorBanner.setVisibility(View.INVISIBLE);
            // The final true argument asks for the saving state. This runs on the click thread
            // before the task is queued, so the flags and views are already updated when the task
            // starts.
            MainActivity.applySavingState(this.savingRef, this.submitButton, this.activity, this.formViews, this.otherViews, this.cancelButton, this.dialog, this.resendButtonRef, this.sendingCodeRef, this.codeStepRef, this.hasPassword, this.newPasswordInput, this.confirmPasswordInput, this.codeInput, this.currentPasswordInput, true);
            PasswordUpdateTask updateTask = new PasswordUpdateTask(this.activity, body, this.attempt, this.dialog, this.codeStepRef, this.codeInput, this.currentPasswordInput, this.savingRef, this.submitButton, this.formViews, this.otherViews, this.cancelButton, this.resendButtonRef, this.sendingCodeRef, this.hasPassword, this.newPasswordInput, this.confirmPasswordInput, this.errorText, this.codeSentView, this.errorBanner);
            // The task gets the same holders and views, so it can clear the saving state and show
            // results when the request finishes.
            this.activity.backgroundExecutor.execute(updateTask);
        } catch (JSONException e) {
            // The JSONException thrown by put leaves onClick unchecked and unwrapped, because
            // onClick cannot declare it.
            throw sneakyThrow(e);
        }
    }

    // Passes the checked exception on without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original exception object is thrown as is.
        // The RuntimeException return type only lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
