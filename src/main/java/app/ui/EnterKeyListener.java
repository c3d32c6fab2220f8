/*
 * Maps keyboard Done or Enter on a text field to an action. Kinds 0 and 1 click a target button
 * only while it is enabled, and any other kind invokes a stored function.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.talvenia.app.MainActivity;

public final class EnterKeyListener implements TextView.OnEditorActionListener {
    public final Object target;
    public final int kind;

    public EnterKeyListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean handled = false;
        switch (this.kind) {
            case 0: {
                Button button = (Button) this.target;
                // Kind 0 reacts only to IME_ACTION_DONE and ignores Enter key events.
                if (actionId == EditorInfo.IME_ACTION_DONE && button.isEnabled()) {
                    button.performClick();
                    handled = true;
                } else {

                    handled = false;
                }
                return handled;
            }
            case 1: {
                Button button = (Button) this.target;
                // Kind 1 also accepts a hardware Enter key. Both key down and key up are reported
                // handled, but the click fires only on down or when no event is given, so one
                // Enter press clicks once.
                if ((actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) && button.isEnabled()) {

                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        button.performClick();
                    }
                    handled = true;
                } else {
                    handled = false;
                }
                return handled;
            }
            default: {
                kotlin.jvm.functions.Function0 action = (kotlin.jvm.functions.Function0) this.target;
                // Unlike kinds 0 and 1, no enabled check guards the action; Done or Enter alone
                // decides.
                if (actionId != EditorInfo.IME_ACTION_DONE && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {

                    handled = false;
                } else {
                    handled = true;
                }

                // As in kind 1, the action runs only on key down or when there is no event, though
                // key up still counts as handled.
                if (handled && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                    action.invoke();
                }

                return handled;
            }
        }
    }
}
