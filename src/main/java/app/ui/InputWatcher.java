/*
 * Keeps the activity's feedbackDraft equal to the field's text after each edit and then reruns
 * MainActivity.updateSubmitState with the button, the shared sending flag and the field. The
 * before-change and on-change hooks do nothing.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.talvenia.app.MainActivity;

/**
 * Stores every edit as the feedback draft and re-evaluates the send button.
 */
public final class InputWatcher implements TextWatcher {
    public final MainActivity activity;
    public final Button button;
    /**
     * A shared reference cell, so each check sees the creator's current sending value rather than
     * a copy taken at construction.
     */
    public final kotlin.jvm.internal.Ref.BooleanRef sending;
    public final EditText field;

    public InputWatcher(MainActivity activity, Button button, kotlin.jvm.internal.Ref.BooleanRef sending, EditText field) {
        this.activity = activity;
        this.button = button;
        this.sending = sending;
        this.field = field;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        String text;
        if (editable != null) {
            text = editable.toString();
        } else {
            text = null;
        }
        // A null editable is stored as "", so feedbackDraft is never null here.
        String value = text == null ? "" : text;
        activity.feedbackDraft = value;
        // Runs on every edit, so the button state follows the text as it is typed.
        MainActivity.updateSubmitState(button, sending, field);
    }

    @Override
    public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence sequence, int start, int before, int count) {}
}
