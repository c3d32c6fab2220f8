package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.talvenia.app.MainActivity;

/**
 * Re-evaluates the save button on every edit of a watched field. The field and rule references are
 * held, so the check reads current values.
 */
public final class FormTextWatcher implements TextWatcher {
    public final EditText confirmField;
    public final Button button;
    public final boolean enabled;
    public final EditText codeField;
    public final EditText passwordField;
    public final s.ObjectRef ruleOne;
    public final s.ObjectRef ruleTwo;
    public final s.ObjectRef ruleThree;
    public final EditText emailField;

    public FormTextWatcher(Button button, boolean enabled, EditText codeField, EditText passwordField, s.ObjectRef ruleOne, s.ObjectRef ruleTwo, s.ObjectRef ruleThree, EditText confirmField, EditText emailField) {
        this.button = button;
        this.enabled = enabled;
        this.codeField = codeField;
        this.passwordField = passwordField;
        this.ruleOne = ruleOne;
        this.ruleTwo = ruleTwo;
        this.ruleThree = ruleThree;
        this.confirmField = confirmField;
        this.emailField = emailField;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        Button button = this.button;
        boolean z = this.enabled;
        EditText editText = this.codeField;
        EditText editText2 = this.passwordField;
        s.ObjectRef ruleOne = this.ruleOne;
        s.ObjectRef ruleTwo = this.ruleTwo;
        s.ObjectRef ruleThree = this.ruleThree;
        EditText editText3 = this.confirmField;
        EditText editText4 = this.emailField;
        MainActivity.updateSaveEnabled(button, z, editText, editText2, ruleOne, ruleTwo, ruleThree, editText3, editText4);
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
}
