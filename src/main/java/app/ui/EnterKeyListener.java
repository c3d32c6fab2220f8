package app.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.talvenia.app.MainActivity;

/**
 * Kinds 0 and 1 click a button; other kinds invoke an action. A true return consumes the event.
 */
public final class EnterKeyListener implements TextView.OnEditorActionListener {
    public final Object target;
    public final int kind;

    public EnterKeyListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final boolean onEditorAction(TextView view, int i, KeyEvent event) {
        boolean z = false;
        switch (this.kind) {
            case 0: {
                Button button = (Button) this.target;
                // Kind 0 reacts only to action id 6 (IME_ACTION_DONE) and ignores Enter key
                // events.
                if (i == 6 && button.isEnabled()) {
                    button.performClick();
                    z = true;
                } else {

                    z = false;
                }
                return z;
            }
            case 1: {
                Button button2 = (Button) this.target;
                if ((i == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) && button2.isEnabled()) {

                    // An Enter press delivers both down and up events. Both are consumed, but only
                    // the down, or a null event, clicks, so one press clicks once.
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        button2.performClick();
                    }
                    z = true;
                } else {
                    z = false;
                }
                return z;
            }
            default: {
                kotlin.jvm.functions.Function0 action = (kotlin.jvm.functions.Function0) this.target;
                if (i != 6 && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {

                    z = false;
                } else {
                    z = true;
                }

                // Same down-only rule as kind 1, so the action runs once per press.
                if (z && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                    action.invoke();
                }

                return z;
            }
        }
    }
}
