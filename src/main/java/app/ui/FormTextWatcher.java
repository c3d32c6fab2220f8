/*
 * Connects text edits in the password form to MainActivity.updateSaveEnabled. That method receives
 * the button, the three password fields, the code field, the hasPassword value and the saving,
 * sendingCode and codeMode flags.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.talvenia.app.MainActivity;

/**
 * Re-evaluates the save button on every edit of a watched field. The field and flag references are
 * held, so the check reads current values.
 */
public final class FormTextWatcher implements TextWatcher {
    public final EditText codeInput;
    public final Button button;
    /**
     * Unlike the three flags, hasPassword is a plain boolean fixed at construction, so later
     * changes elsewhere are not seen here.
     */
    public final boolean hasPassword;
    public final EditText newPassword;
    public final EditText confirmPassword;
    /**
     * saving, sendingCode and codeMode are BooleanRef boxes; this class does not change them
     * itself and only passes them to updateSaveEnabled.
     */
    public final kotlin.jvm.internal.Ref.BooleanRef saving;
    public final kotlin.jvm.internal.Ref.BooleanRef sendingCode;
    public final kotlin.jvm.internal.Ref.BooleanRef codeMode;
    public final EditText currentPassword;

    public FormTextWatcher(Button button, boolean hasPassword, EditText newPassword, EditText confirmPassword, kotlin.jvm.internal.Ref.BooleanRef saving, kotlin.jvm.internal.Ref.BooleanRef sendingCode, kotlin.jvm.internal.Ref.BooleanRef codeMode, EditText codeInput, EditText currentPassword) {
        this.button = button;
        this.hasPassword = hasPassword;
        this.newPassword = newPassword;
        this.confirmPassword = confirmPassword;
        this.saving = saving;
        this.sendingCode = sendingCode;
        this.codeMode = codeMode;
        this.codeInput = codeInput;
        this.currentPassword = currentPassword;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // Only afterTextChanged acts, so the check runs once per edit with the final text already
        // in place; the other two callbacks are empty.
        MainActivity.updateSaveEnabled(this.button, this.hasPassword, this.newPassword, this.confirmPassword, this.saving, this.sendingCode, this.codeMode, this.codeInput, this.currentPassword);
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
    }
}
