package app.ui;

import android.view.View;

/**
 * Kind 3: hides the scanner's "not a recovery code" text. QrScanner posts it 2.5 s after the last
 * miss and removes it when it stops.
 */
public final class HideErrorTask implements Runnable {
    public final int kind;
    public final Object target;

    public HideErrorTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // INVISIBLE, not GONE, so the text keeps its place under the preview.
        ((QrScanner) this.target).errorView.setVisibility(View.INVISIBLE);
    }
}
