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
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;

/**
 * Validates the password-change form on submit, builds the JSON request body and hands it to a
 * background task. Input errors are shown inline and stop the request.
 */
public final class PasswordChangeClickListener implements View.OnClickListener {
    public final BooleanRef newPasswordToggle;
    public final EditText newPasswordInput;
    public final BooleanRef confirmPasswordToggle;
    public final EditText confirmPasswordInput;
    public final BooleanRef currentPasswordToggle;
    public final EditText currentPasswordInput;
    public final boolean requiresCurrentPassword;
    public final MainActivity activity;
    public final Button cancelButton;
    public final LinearLayout errorContainer;
    public final TextView errorMessageView;
    public final int accountId;
    public final AlertDialog progressDialog;
    public final ObjectRef request;
    public final TextView errorTitleView;
    public final EditText codeInput;
    public final ArrayList sessionList;
    public final ArrayList sessionTokens;
    public final Button submitButton;

    public PasswordChangeClickListener(EditText newPasswordInput, EditText confirmPasswordInput, boolean requiresCurrentPassword, BooleanRef newPasswordToggle, BooleanRef confirmPasswordToggle, MainActivity activity, BooleanRef currentPasswordToggle, LinearLayout errorContainer, EditText codeInput, EditText currentPasswordInput, TextView errorTitleView, TextView errorMessageView, Button submitButton, ArrayList sessionList, ArrayList sessionTokens, Button cancelButton, AlertDialog progressDialog, ObjectRef request, int accountId) {
        this.newPasswordInput = newPasswordInput;
        this.confirmPasswordInput = confirmPasswordInput;
        this.requiresCurrentPassword = requiresCurrentPassword;
        this.newPasswordToggle = newPasswordToggle;
        this.confirmPasswordToggle = confirmPasswordToggle;
        this.activity = activity;
        this.currentPasswordToggle = currentPasswordToggle;
        this.errorContainer = errorContainer;
        this.codeInput = codeInput;
        this.currentPasswordInput = currentPasswordInput;
        this.errorTitleView = errorTitleView;
        this.errorMessageView = errorMessageView;
        this.submitButton = submitButton;
        this.sessionList = sessionList;
        this.sessionTokens = sessionTokens;
        this.cancelButton = cancelButton;
        this.progressDialog = progressDialog;
        this.request = request;
        this.accountId = accountId;
    }

    @Override
    public final void onClick(View view) {
        try {
            ServiceBundle serverCache = MainActivity.speedSampler;
            BooleanRef codeMode = this.currentPasswordToggle;
            boolean useCode = codeMode.element;
            EditText codeField = this.codeInput;
            EditText passwordField = this.currentPasswordInput;
            // With the code flag set, the code field is read instead of the current password. A
            // missing field or missing text yields "", so the later length checks need no null
            // test.
            EditText secretInput = useCode ? codeField : passwordField;
            Editable secretText;
            String secret;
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
            BooleanRef newToggle = this.newPasswordToggle;
            // If either of these flags is set, the click is ignored entirely.
            boolean busy = newToggle.element || this.confirmPasswordToggle.element;
            if (busy) {
                return;
            }
            // An empty required field ends the click silently, with no message. The && binds
            // before the ||s, so the current secret counts only when requiresCurrentPassword is
            // set.
            if (this.requiresCurrentPassword && secret.length() <= 0 || newPassword.length() <= 0 || confirmPassword.length() <= 0) return;
            Map formerHosts = AccountClient.formerHosts;
            // The length check runs before the match check, so a rejected new password reports
            // LENGTH even when the two entries also differ.
            MismatchKind problem = EndpointHelper.isPlausibleToken(newPassword) ? (!newPassword.equals(confirmPassword) ? MismatchKind.MISMATCH : null) : MismatchKind.LENGTH;
            String code = null;
            if (problem != null) {
                switch (problem) {
                    case LENGTH: {
                        MainActivity.showErrorMessage(this.errorTitleView, this.errorMessageView, this.errorContainer, this.activity.getString(R.string.error_password_length));
                        this.newPasswordInput.requestFocus();
                        return;
                    }
                    case MISMATCH: {
                        MainActivity.showErrorMessage(this.errorTitleView, this.errorMessageView, this.errorContainer, this.activity.getString(R.string.error_password_mismatch));
                        this.confirmPasswordInput.requestFocus();
                        return;
                    }
                }
                return;
            }
            // The same flag that chose the input field decides whether the secret is sent as
            // "code" or as "currentPassword".
            if (this.currentPasswordToggle.element) {
                code = secret;
            }
            JSONObject body = new JSONObject();
            // Without requiresCurrentPassword the body carries only newPassword, even if a secret
            // was typed.
            if (this.requiresCurrentPassword) {
                if (code != null) {
                    body.put("code", code);
                } else {
                    body.put("currentPassword", secret);
                }
            }
            body.put("newPassword", newPassword);
            // 4 is View.INVISIBLE: the old error is hidden but keeps its layout space.
            this.errorContainer.setVisibility(4);
            // The form enters its saving state before the task is queued, so that state is in
            // place before the task can finish.
            MainActivity.applySavingState(this.newPasswordToggle, this.submitButton, this.activity, this.sessionList, this.sessionTokens, this.cancelButton, this.progressDialog, this.request, this.confirmPasswordToggle, this.currentPasswordToggle, this.requiresCurrentPassword, this.newPasswordInput, this.confirmPasswordInput, this.codeInput, this.currentPasswordInput, true);
            PasswordUpdateTask updateTask = new PasswordUpdateTask(this.activity, body, this.accountId, this.progressDialog, this.currentPasswordToggle, this.codeInput, this.currentPasswordInput, this.newPasswordToggle, this.submitButton, this.sessionList, this.sessionTokens, this.cancelButton, this.request, this.confirmPasswordToggle, this.requiresCurrentPassword, this.newPasswordInput, this.confirmPasswordInput, this.errorTitleView, this.errorMessageView, this.errorContainer);
            // The request runs on the activity's background executor, off the UI thread.
            this.activity.backgroundExecutor.execute(updateTask);
        } catch (JSONException e) {
            // JSONObject.put declares JSONException. It is rethrown unchanged as an unchecked
            // throw.
            throw sneakyThrow(e);
        }
    }

    // Passes the checked exception on without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
