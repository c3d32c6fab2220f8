/*
 * Click listener that switches the main activity to a fixed screen mode and then rebuilds the
 * screen.
 */
package app.ui;

import android.view.View;

import com.talvenia.app.MainActivity;

public final class ModeClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int mode;

    public ModeClickListener(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        MainActivity mainActivity = this.activity;
        // The mode is stored before buildScreen runs, so the rebuild reads the new value.
        mainActivity.screenMode = mode;
        mainActivity.buildScreen();
    }
}
