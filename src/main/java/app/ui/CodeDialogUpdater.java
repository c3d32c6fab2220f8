package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvenia.app.MainActivity;
import com.talvenia.app.R;

/**
 * UI half of PasswordCodeTask, on the UI thread. A null error means the code was sent: the dialog
 * switches to code mode (the code input replaces the current password, its label says so) and
 * shows the "code sent" line. An error is shown in the error banner. Either way the send state
 * ends and the forgot/resend and Save buttons are refreshed.
 */
public final class CodeDialogUpdater implements Runnable {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final int attempt;
    public final kotlin.jvm.internal.Ref.BooleanRef sendingFlag;
    public final Exception error;
    public final kotlin.jvm.internal.Ref.BooleanRef codeModeFlag;
    public final EditText currentPasswordInput;
    public final EditText codeInput;
    public final kotlin.jvm.internal.Ref.ObjectRef currentLabelRef;
    public final LinearLayout errorBanner;
    public final TextView codeSentView;
    public final TextView errorText;
    public final kotlin.jvm.internal.Ref.ObjectRef resendButtonRef;
    public final kotlin.jvm.internal.Ref.BooleanRef savingFlag;
    public final Button saveButton;
    public final boolean hasPassword;
    public final EditText newPasswordInput;
    public final EditText confirmPasswordInput;

    public CodeDialogUpdater(MainActivity activity, AlertDialog dialog, int attempt, kotlin.jvm.internal.Ref.BooleanRef sendingFlag, Exception error, kotlin.jvm.internal.Ref.BooleanRef codeModeFlag, EditText currentPasswordInput, EditText codeInput, kotlin.jvm.internal.Ref.ObjectRef currentLabelRef, LinearLayout errorBanner, TextView codeSentView, TextView errorText, kotlin.jvm.internal.Ref.ObjectRef resendButtonRef, kotlin.jvm.internal.Ref.BooleanRef savingFlag, Button saveButton, boolean hasPassword, EditText newPasswordInput, EditText confirmPasswordInput) {
        this.activity = activity;
        this.dialog = dialog;
        this.attempt = attempt;
        this.sendingFlag = sendingFlag;
        this.error = error;
        this.codeModeFlag = codeModeFlag;
        this.currentPasswordInput = currentPasswordInput;
        this.codeInput = codeInput;
        this.currentLabelRef = currentLabelRef;
        this.errorBanner = errorBanner;
        this.codeSentView = codeSentView;
        this.errorText = errorText;
        this.resendButtonRef = resendButtonRef;
        this.savingFlag = savingFlag;
        this.saveButton = saveButton;
        this.hasPassword = hasPassword;
        this.newPasswordInput = newPasswordInput;
        this.confirmPasswordInput = confirmPasswordInput;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // Nothing is touched once the activity is finishing or destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // As in PasswordUpdateTask, a reply for another dialog generation is stale and only closes
        // the dialog.
        if (!activity.signedIn || this.attempt != activity.signInGeneration) {
            this.dialog.dismiss();
            return;
        }
        this.sendingFlag.element = false;
        if (this.error == null) {
            this.codeModeFlag.element = true;
            // The code input shares one frame with the current-password field (and its eye
            // toggle): only the code input stays shown.
            ViewGroup stack = (ViewGroup) this.codeInput.getParent();
            for (int i = 0; i < stack.getChildCount(); i++) {
                View child = stack.getChildAt(i);
                child.setVisibility(child == this.codeInput ? View.VISIBLE : View.GONE);
            }
            TextView label = (TextView) this.currentLabelRef.element;
            if (label != null) {
                label.setText(activity.getString(R.string.code_label));
                label.setLabelFor(this.codeInput.getId());
            }
            this.errorBanner.setVisibility(View.INVISIBLE);
            this.codeSentView.setVisibility(View.VISIBLE);
            this.codeInput.requestFocus();
        } else {
            MainActivity.showErrorMessage(this.errorText, this.codeSentView, this.errorBanner, VpnUtils.errorMessage(activity, this.error));
        }
        MainActivity.updateResendButton(this.resendButtonRef, activity, this.sendingFlag, this.codeModeFlag, this.savingFlag);
        MainActivity.updateSaveEnabled(this.saveButton, this.hasPassword, this.newPasswordInput, this.confirmPasswordInput, this.savingFlag, this.sendingFlag, this.codeModeFlag, this.codeInput, this.currentPasswordInput);
    }
}
