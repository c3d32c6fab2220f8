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
    public final kotlin.jvm.internal.Ref.BooleanRef ruleOne;
    public final kotlin.jvm.internal.Ref.BooleanRef ruleTwo;
    public final kotlin.jvm.internal.Ref.BooleanRef ruleThree;
    public final EditText emailField;

    public FormTextWatcher(Button button, boolean enabled, EditText codeField, EditText passwordField, kotlin.jvm.internal.Ref.BooleanRef ruleOne, kotlin.jvm.internal.Ref.BooleanRef ruleTwo, kotlin.jvm.internal.Ref.BooleanRef ruleThree, EditText confirmField, EditText emailField) {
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
        kotlin.jvm.internal.Ref.BooleanRef ruleOne = this.ruleOne;
        kotlin.jvm.internal.Ref.BooleanRef ruleTwo = this.ruleTwo;
        kotlin.jvm.internal.Ref.BooleanRef ruleThree = this.ruleThree;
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
