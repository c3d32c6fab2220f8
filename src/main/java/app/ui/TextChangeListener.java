package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import functions.BroadcastListener;

/**
 * Only the text after each change is forwarded; the other two callbacks do nothing.
 */
public final class TextChangeListener implements TextWatcher {
    public final BroadcastListener listener;

    public TextChangeListener(BroadcastListener broadcastListener) {
        this.listener = broadcastListener;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable s) {
        String editable;
        BroadcastListener broadcastListener = this.listener;
        if (s != null) {
            editable = s.toString();
        } else {
            editable = null;
        }
        // A null Editable is passed on as an empty string, so the listener never receives null.
        if (editable == null) {
            editable = "";
        }
        broadcastListener.accept(editable);
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
