/*
 * A Button that, when built with dimWhenDisabled, drops to 45% opacity while disabled and returns
 * to full opacity when enabled.
 */
package app.ui;

import android.widget.Button;

import com.talvenia.app.MainActivity;

public final class DimmableButton extends Button {
    public final boolean dimWhenDisabled;

    public DimmableButton(MainActivity activity, boolean dimWhenDisabled) {
        super(activity);
        this.dimWhenDisabled = dimWhenDisabled;
    }
    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (dimWhenDisabled) setAlpha(enabled ? 1.0f : 0.45f);
    }
}
