/*
 * Draws a decorative circle filled with a radial glow in one colour, plus a thin ring, and fades
 * between colours. animateTo records the colour currently visible as the new start colour, sets
 * the new target and stamps a start time. animationProgress turns the elapsed time into a value
 * from 0 to 1. onDraw mixes the start and target colours by that progress, rebuilds the gradient
 * shader only when the mixed colour changes or a resize cleared it, and keeps requesting frames
 * until the fade ends.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import com.talvenia.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class GlowCircleView extends View {
    /**
     * This is the colour the current fillPaint shader was built for.
     */
    public int cachedColor;
    public int color;
    public long animStart;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final ViewFactory viewFactory;
    public final Paint strokePaint;
    public int targetColor;

    @Override
    public final boolean hasOverlappingRendering() {
        return false;
    }

    public GlowCircleView(MainActivity mainActivity) {
        super(mainActivity);
        this.viewFactory = new ViewFactory(mainActivity);
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint = strokePaint;
        // Screen readers skip this decorative view.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public final float animationProgress() {
        // An animStart of 0 means no fade is running, so the target colour is shown at full
        // weight.
        if (this.animStart == 0L) {
            return 1.0f;
        }
        // Color transitions run over 250 ms
        return RangesKt.coerceIn((SystemClock.uptimeMillis() - this.animStart) / 250.0f, 0.0f, 1.0f);
    }

    public final void animateTo(int newColor, boolean animated) {
        if (newColor != this.targetColor) {
            // A fade needs an earlier non-zero target, so the first colour appears without fading.
            // The new start colour comes from the same mixColors call that onDraw uses, so a fade
            // that is retargeted partway continues from the colour currently visible.
            boolean fade = animated && this.targetColor != 0;
            this.color = fade ? VpnUtils.mixColors(this.color, this.targetColor, animationProgress()) : newColor;
            this.targetColor = newColor;
            // Without a fade, color equals the target and animStart of 0 makes progress 1.
            this.animStart = fade ? SystemClock.uptimeMillis() : 0;
            invalidate();
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The glow is centred on the view, so a new size builds it again on the next draw.
        this.fillPaint.setShader(null);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        float cx = ((float) getWidth()) / 2.0f;
        float cy = ((float) getHeight()) / 2.0f;
        float maxR = ((float) Math.min(getWidth(), getHeight())) / 2.0f;
        float density = this.viewFactory.density;
        float innerRadius = 62.0f * density;
        int col = VpnUtils.mixColors(this.color, this.targetColor, animationProgress());
        if (this.cachedColor != col || this.fillPaint.getShader() == null) {
            // The alpha byte of col is cleared, and each gradient stop ORs in its own alpha. The
            // stops run from transparent just inside the cut, to opaque at the cut, then fade back
            // to transparent at the edge.
            int rgb = col & 16777215;
            // cut is where the glow starts, as a fraction of maxR. For example, density 2 and maxR
            // 200 give innerRadius 124 and cut (124 - 4) / 200 = 0.6, so the stops fall at 0.59,
            // 0.6, 0.74, 0.88 and 1.0.
            float cut = (innerRadius - (2.0f * density)) / maxR;
            this.fillPaint.setShader(new RadialGradient(cx, cy, maxR, new int[]{rgb, rgb | -16777216, rgb | -1946157056, rgb | 855638016, rgb}, new float[]{cut - 0.01f, cut, ((1.0f - cut) * 0.35f) + cut, ((1.0f - cut) * 0.7f) + cut, 1.0f}, Shader.TileMode.CLAMP));
            this.cachedColor = col;
        }
        canvas.drawCircle(cx, cy, maxR, this.fillPaint);
        this.strokePaint.setStrokeWidth(1.0f * density);
        Paint paint = this.strokePaint;
        // 0.55 × 255 = 140.25, which rounds to 140 for the ring's alpha. The ring is drawn 12 dp
        // outside innerRadius.
        int alpha = MathKt.roundToInt(0.55f * ((float) 255));
        paint.setColor((alpha << 24) | (col & 16777215));
        canvas.drawCircle(cx, cy, innerRadius + (12.0f * density), this.strokePaint);
        // Frames keep being requested while a fade is still below 1. Once it finishes, animStart
        // is cleared, so later progress calls return 1 without reading the clock.
        boolean animating = this.animStart != 0 && animationProgress() < 1.0f;
        if (animating) {
            postInvalidateOnAnimation();
        } else {
            this.animStart = 0;
        }
    }
}
