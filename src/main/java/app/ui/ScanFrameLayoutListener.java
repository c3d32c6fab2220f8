/*
 * Keeps the scanner's frame rectangle aligned with its placeholder view after each layout change,
 * then redraws the frame.
 */
package app.ui;

import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;

public final class ScanFrameLayoutListener implements View.OnLayoutChangeListener {
    public final QrScanner scanner;
    public final LinearLayout container;

    public ScanFrameLayoutListener(QrScanner scanner, LinearLayout container) {
        this.scanner = scanner;
        this.container = container;
    }

    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        QrScanner qrScanner = this.scanner;
        RectF frameRect = qrScanner.scanFrame.frameRect;
        View placeholder = qrScanner.placeholderView;
        // The placeholder's edges are relative to container, so adding container's left and top
        // converts them to the container's parent coordinates. For example, a placeholder at left
        // 40 inside a container at left 16 gives a frame left of 56. The callback's own
        // coordinates are not used.
        frameRect.set(((float) placeholder.getLeft()) + ((float) this.container.getLeft()), ((float) placeholder.getTop()) + ((float) this.container.getTop()), ((float) placeholder.getRight()) + ((float) this.container.getLeft()), ((float) placeholder.getBottom()) + ((float) this.container.getTop()));
        qrScanner.scanFrame.invalidate();
    }
}
