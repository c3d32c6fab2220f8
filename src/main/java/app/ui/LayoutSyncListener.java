/*
 * On each layout change, derives camera and fade positions for the overlay from the connect
 * button, the top layout and the bottom layout's width. The values are written to the overlay, and
 * both of its layers invalidated, only when at least one value differs.
 */
package app.ui;

import android.view.View;
import android.widget.FrameLayout;

import com.talvenia.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class LayoutSyncListener implements View.OnLayoutChangeListener {
    public final MainActivity activity;
    public final FrameLayout topLayout;
    public final int offset;
    public final MotionOverlayView overlay;
    public final FrameLayout bottomLayout;

    public LayoutSyncListener(MainActivity activity, FrameLayout topLayout, int offset, MotionOverlayView overlay, FrameLayout bottomLayout) {
        this.activity = activity;
        this.topLayout = topLayout;
        this.offset = offset;
        this.overlay = overlay;
        this.bottomLayout = bottomLayout;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        MainActivity mainActivity = activity;
        View btn = mainActivity.connectButton;
        // Before the connect button exists, the overlay keeps its previous values.
        if (btn == null) {
            return;
        }
        // Pivot sits offset pixels below the top layout's top edge.
        float pivot = (float) topLayout.getTop() + offset;
        ViewFactory ui = mainActivity.ui;
        if (ui == null) {
            // ui must be set before any layout pass reaches here, or an uninitialized-property
            // exception is thrown.
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        // With pivot 100px, button top 400px and density 2: start is 460, cameraY is 280 and
        // fadeStartY is 412.
        float start = btn.getTop() + (30.0f * ui.density);
        float buttonCenterY = btn.getTop() + (btn.getHeight() / 2.0f);
        // The camera sits 62% of the way across the bottom layout.
        float cameraX = bottomLayout.getWidth() * 0.62f;
        float cameraY = (pivot + start) / 2;
        ViewFactory uiAgain = mainActivity.ui;
        if (uiAgain == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        }
        float fadeStartY = start - (24.0f * uiAgain.density);
        float fadeEndY = buttonCenterY;
        MotionOverlayView motionOverlayView = overlay;
        // Identical layouts give identical floats, so exact comparison is enough. Skipping avoids
        // invalidating both layers on every layout pass.
        if (cameraX == motionOverlayView.cameraX &&
                cameraY == motionOverlayView.cameraY &&
                fadeStartY == motionOverlayView.fadeStartY &&
                fadeEndY == motionOverlayView.fadeEndY &&
                pivot == motionOverlayView.pivot) {
            return;
        }
        motionOverlayView.cameraX = cameraX;
        motionOverlayView.cameraY = cameraY;
        motionOverlayView.fadeStartY = fadeStartY;
        motionOverlayView.fadeEndY = fadeEndY;
        motionOverlayView.pivot = pivot;
        motionOverlayView.skyLayer.invalidate();
        motionOverlayView.groundLayer.invalidate();
    }
}
