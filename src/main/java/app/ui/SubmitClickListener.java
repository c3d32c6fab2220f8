package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvenia.app.MainActivity;

/**
 * Starts the send step of the password dialog on backgroundExecutor.
 */
public final class SubmitClickListener implements View.OnClickListener {
    public final kotlin.jvm.internal.Ref.BooleanRef sendingFlag;
    public final kotlin.jvm.internal.Ref.BooleanRef resendFlag;
    public final EditText oldPassword;
    public final EditText newPassword;
    public final MainActivity activity;
    public final kotlin.jvm.internal.Ref.ObjectRef resendView;
    public final kotlin.jvm.internal.Ref.BooleanRef pendingFlag;
    public final Button saveButton;
    public final boolean isReset;
    public final EditText firstField;
    public final EditText secondField;
    public final AlertDialog dialog;
    public final int attempt;
    public final kotlin.jvm.internal.Ref.ObjectRef statusRef;
    public final LinearLayout form;
    public final TextView statusText;
    public final TextView hintText;

    public SubmitClickListener(int attempt, AlertDialog dialog, Button saveButton, EditText oldPassword, EditText newPassword, EditText firstField, EditText secondField, LinearLayout form, TextView statusText, TextView hintText, MainActivity activity, kotlin.jvm.internal.Ref.BooleanRef sendingFlag, kotlin.jvm.internal.Ref.BooleanRef resendFlag, kotlin.jvm.internal.Ref.BooleanRef pendingFlag, kotlin.jvm.internal.Ref.ObjectRef resendView, kotlin.jvm.internal.Ref.ObjectRef statusRef, boolean isReset) {
        this.sendingFlag = sendingFlag;
        this.resendFlag = resendFlag;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.activity = activity;
        this.resendView = resendView;
        this.pendingFlag = pendingFlag;
        this.saveButton = saveButton;
        this.isReset = isReset;
        this.firstField = firstField;
        this.secondField = secondField;
        this.dialog = dialog;
        this.attempt = attempt;
        this.statusRef = statusRef;
        this.form = form;
        this.statusText = statusText;
        this.hintText = hintText;
    }

    @Override
    public final void onClick(View view) {
        // A click does nothing while sendingFlag or resendFlag is set, or when either password
        // field is null.
        if (!sendingFlag.element && !resendFlag.element) {
            EditText oldPassword = this.oldPassword;
            if (oldPassword != null) {
                EditText newPassword = this.newPassword;
                if (newPassword != null) {
                    // The flag is set and buttons refreshed before the task is queued, so a second
                    // click during the task finds the flag set and is dropped.
                    sendingFlag.element = true;
                    MainActivity.updateResendButton(this.resendView, this.activity, this.sendingFlag, this.pendingFlag, this.resendFlag);
                    MainActivity.updateSaveEnabled(this.saveButton, this.isReset, this.firstField, this.secondField, this.resendFlag, this.sendingFlag, this.pendingFlag, oldPassword, newPassword);
                    // Argument order differs from this constructor: newPassword comes before
                    // oldPassword, pendingFlag before resendFlag, and statusRef before resendView.
                    this.activity.backgroundExecutor.execute(new PasswordCodeTask(this.attempt, this.dialog, this.saveButton, newPassword, oldPassword, this.firstField, this.secondField, this.form, this.statusText, this.hintText, this.activity, this.sendingFlag, this.pendingFlag, this.resendFlag, this.statusRef, this.resendView, this.isReset));
                }
            }
        }
    }
}
