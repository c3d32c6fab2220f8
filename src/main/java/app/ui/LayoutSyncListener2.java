package app.ui;

import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;

public final class LayoutSyncListener2 implements View.OnLayoutChangeListener {
    public final QrScanner scanner;
    public final LinearLayout container;

    public LayoutSyncListener2(QrScanner qrScanner, LinearLayout linearLayout) {
        this.scanner = qrScanner;
        this.container = linearLayout;
    }

    /**
     * The placeholder's bounds are relative to container. Adding the container's offset converts
     * them to the container parent's coordinates, which holds only while placeholder is a direct
     * child.
     */
    public final void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        QrScanner qrScanner = this.scanner;
        RectF frameRect = qrScanner.scanFrame.frameRect;
        View placeholder = qrScanner.placeholderView;
        frameRect.set(((float) placeholder.getLeft()) + ((float) this.container.getLeft()), ((float) placeholder.getTop()) + ((float) this.container.getTop()), ((float) placeholder.getRight()) + ((float) this.container.getLeft()), ((float) placeholder.getBottom()) + ((float) this.container.getTop()));
        // Redraws so the frame follows the new layout.
        qrScanner.scanFrame.invalidate();
    }
}
