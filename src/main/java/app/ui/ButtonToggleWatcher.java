/*
 * Keeps a button's enabled state in step with an EditText by asking
 * MainActivity.setButtonEnabledForInput to re-check the pair after every text change.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.talvenia.app.MainActivity;

public final class ButtonToggleWatcher implements TextWatcher {
    public final Button button;
    public final EditText input;

    public ButtonToggleWatcher(Button button, EditText input) {
        this.button = button;
        this.input = input;
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    /**
     * Only the after-change callback acts, so the check sees the finished text of each edit rather
     * than an intermediate state.
     */
    @Override
    public final void afterTextChanged(Editable editable) {
        MainActivity.setButtonEnabledForInput(this.button, this.input);
    }
}
