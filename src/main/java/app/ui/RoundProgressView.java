/*
 * Horizontal pill-shaped progress bar. onDraw paints a full-width rounded track and, when progress
 * is above zero, a rounded fill in the fill colour starting from the left. progress starts at 0,
 * and animator, when set, is cancelled once the view leaves the window.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.talvenia.app.MainActivity;

import kotlin.ranges.RangesKt;
import kotlin.jvm.internal.Intrinsics;

public final class RoundProgressView extends View {
    public final int fillColor;
    public final Paint paint;
    public final int trackColor;
    public float progress;
    public ValueAnimator animator;

    public RoundProgressView(MainActivity context, int color) {
        super(context);
        this.fillColor = color;
        // Anti-aliasing smooths the rounded ends.
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The track colour is read from the current theme once, at construction.
        this.trackColor = VpnUtils.currentTheme.trackColor;
        this.progress = RangesKt.coerceIn(0.0f, 0.0f, 1.0f);
        // Screen readers skip the bar.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override // android.view.View
    public final void onDetachedFromWindow() {
        ValueAnimator valueAnimator = this.animator;
        if (valueAnimator != null) {
            // Cancelling stops a running animation from updating a detached view.
            valueAnimator.cancel();
        }
        this.animator = null;
        super.onDetachedFromWindow();
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        float radius = getHeight() / 2.0f;
        this.paint.setColor(this.trackColor);
        canvas.drawRoundRect(0.0f, 0.0f, getWidth(), getHeight(), radius, radius, this.paint);
        if (this.progress > 0.0f) {
            this.paint.setColor(this.fillColor);
            // The fill is never narrower than the height, so a tiny progress still shows a full
            // round cap: width 300, height 20 and progress 0.02 give 6, which is raised to 20.
            canvas.drawRoundRect(0.0f, 0.0f, Math.max(getHeight(), getWidth() * this.progress), getHeight(), radius, radius, this.paint);
        }
    }
}
