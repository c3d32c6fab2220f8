/*
 * Adapts Android's TextWatcher to a single function: after each edit it passes the field's full
 * current text to listener as a String. The before and during callbacks do nothing, so listener
 * sees only finished changes.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import kotlin.jvm.functions.Function1;

public final class TextChangeListener implements TextWatcher {
    public final Function1 listener;

    public TextChangeListener(Function1 listener) {
        this.listener = listener;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable s) {
        String text;
        Function1 listener = this.listener;
        if (s != null) {
            text = s.toString();
        } else {
            text = null;
        }
        // A null Editable is reported as an empty string, so listener never receives null.
        if (text == null) {
            text = "";
        }
        listener.invoke(text);
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
