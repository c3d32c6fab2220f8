/*
 * Draws a round power button: a vertical gradient disc, a thin highlight ring, a press overlay and
 * a power icon made of an open arc and a line. Each state string maps to three colors: the top and
 * bottom of the disc, and the icon. onDraw blends currentColors toward targetColors by
 * animationProgress and asks for another frame until progress reaches 1. fillPaint's shader also
 * acts as the cache flag that onSizeChanged clears.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import com.talvenia.app.MainActivity;

import kotlin.collections.ArraysKt;
import kotlin.ranges.RangesKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.WeakHashMap;

public final class PowerButtonView extends View {
    public final Paint arcPaint;
    public final RectF arcRect;
    public long animStartTime;
    public final int[] currentColors;
    public final Theme colors;
    public final Paint fillPaint;
    public final ViewFactory metrics;
    public final Paint ringPaint;
    public final int[] targetColors;
    public int[] lastColors;
    public String state;

    public PowerButtonView(MainActivity mainActivity, String initialState) {
        super(mainActivity);

        ViewFactory viewFactory = new ViewFactory(mainActivity);
        Theme theme = VpnUtils.currentTheme;

        this.metrics = viewFactory;
        this.colors = theme;

        Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        this.arcPaint = arcPaint;
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        this.ringPaint = ringPaint;
        this.arcRect = new RectF();
        this.state = initialState;
        this.currentColors = new int[3];
        this.targetColors = new int[3];
        this.lastColors = new int[2];
        // Both arrays start equal, so the first frames show the initial state's colors with no
        // fade.
        fillColorsForState(initialState, this.targetColors);
        ArraysKt.copyInto(this.targetColors, this.currentColors, 0, 0, this.targetColors.length);
        // This view is hidden from accessibility services.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

    }

    public final void fillColorsForState(String state, int[] out) {
        Theme theme = this.colors;
        Intrinsics.checkNotNullParameter(theme, "colors");
        int primary = theme.pressedColor;
        int accent = theme.accent;
        int secondary = theme.gradientStart;
        // The dark theme is detected by identity with VpnUtils.darkTheme, not by a flag on the
        // theme.
        boolean dark = theme == VpnUtils.darkTheme;
        // 'connected' uses fixed colors. 'connecting' mixes gradientStart and pressedColor toward
        // accent, by 0.25 in the dark theme and 0.15 otherwise, with the dark-theme icon color at
        // 0.85 alpha. Any other string uses the theme colors unmixed.
        int[] stateColors = state.equals("connected") ? new int[]{-13905526, -15161237, -16051680} : state.equals("connecting") ? new int[]{VpnUtils.mixColorsRgb(secondary, accent, dark ? 0.25f : 0.15f), VpnUtils.mixColorsRgb(primary, accent, dark ? 0.25f : 0.15f), dark ? VpnUtils.withAlpha(-1, 0.85f) : -1} : new int[]{secondary, primary, -1};
        ArraysKt.copyInto(stateColors, out, 0, 0, stateColors.length);

    }

    public final float animationProgress() {
        // An animStartTime of 0 means no fade is running. Otherwise progress is the elapsed
        // milliseconds over 250, clamped to 0..1, so 125 ms gives 0.5 and 400 ms gives 1. With
        // system animations turned off, progress goes straight to 1.
        if (this.animStartTime != 0) {
            WeakHashMap weakHashMap = Animations.pendingTexts;
            if (ValueAnimator.areAnimatorsEnabled()) {
                return RangesKt.coerceIn((float) (SystemClock.uptimeMillis() - this.animStartTime)/ 250.0f, 0.0f, 1.0f);
            } else {
                return 1.0f;
            }
        }
        return 1.0f;
    }

    public final void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws so the pressed overlay appears or disappears as the press state changes.
        invalidate();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradients span the disc, so a new size builds them again on the next draw.
        this.fillPaint.setShader(null);
    }

    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        float animationProgress = animationProgress();
        float cx = getWidth() / 2.0f;
        float cy = getHeight() / 2.0f;
        // The disc fits the shorter side. A 200 by 160 view gets radius 80 centred at (100, 80),
        // and its icon radius is 80 * 0.34 = 27.2.
        float radius = Math.min(getWidth(), getHeight()) / 2.0f;
        int[] startColors = this.currentColors;
        int topColor = VpnUtils.mixColors(startColors[0],this.targetColors[0], animationProgress);
        int bottomColor = VpnUtils.mixColors(startColors[1],this.targetColors[1], animationProgress);
        Paint fill = this.fillPaint;
        // Shaders are rebuilt only when the blended colors or the size change, so most frames
        // allocate nothing.
        if (fill.getShader() == null || this.lastColors[0] != topColor || this.lastColors[1] != bottomColor) {
            fill.setShader(new LinearGradient(0.0f, cy -radius, 0.0f, cy +radius, topColor, bottomColor, Shader.TileMode.CLAMP));
            // The ring gradient runs from the top of the disc to its centre with fixed colors.
            // CLAMP holds the end color over the lower half.
            this.ringPaint.setShader(new LinearGradient(0.0f, cy -radius, 0.0f, cy, 956301311, 16777215, Shader.TileMode.CLAMP));
            // A new array records the colors this shader pair was built from, for the next frame's
            // comparison.
            this.lastColors = new int[]{topColor, bottomColor};
        }
        canvas.drawCircle(cx, cy, radius, fill);
        Paint ring = this.ringPaint;
        ViewFactory viewFactory = this.metrics;
        ring.setStrokeWidth(viewFactory.density * 1.0f);
        // The ring is inset by half its 1 dp stroke so it stays inside the disc.
        canvas.drawCircle(cx, cy, radius - (viewFactory.density * 0.5f), ring);
        if (isPressed()) {
            this.arcPaint.setStyle(Paint.Style.FILL);
            this.arcPaint.setColor(603979776);
            // The overlay borrows arcPaint in fill style. The icon code below switches it back to
            // stroke, so this order must be kept.
            canvas.drawCircle(cx, cy, radius, this.arcPaint);
        }
        float iconRadius = radius * 0.34f;
        float iconCenterY = cy + (viewFactory.density * 1.5f);
        this.arcPaint.setStyle(Paint.Style.STROKE);
        this.arcPaint.setStrokeWidth(viewFactory.density * 4.5f);
        Paint arc = this.arcPaint;
        arc.setColor(VpnUtils.mixColors(startColors[2],this.targetColors[2], animationProgress));
        float iconTop = iconCenterY - iconRadius;
        this.arcRect.set(cx - iconRadius, iconTop, cx + iconRadius, iconCenterY + iconRadius);
        // Angles run clockwise from 3 o'clock. The arc starts at -55 degrees and sweeps 290
        // degrees to 235, leaving a 70 degree gap centred on -90, which is the top.
        canvas.drawArc(this.arcRect, -55.0f, 290.0f, false, this.arcPaint);
        // The stem starts 3 dp above the arc's top and stops 0.2 icon radii above the icon centre,
        // so it passes through the gap.
        canvas.drawLine(cx, iconTop - (viewFactory.density * 3.0f), cx, iconCenterY - (iconRadius * 0.2f), this.arcPaint);
        if (animationProgress < 1.0f) {
            // New frames are requested only while a fade is in progress.
            postInvalidateOnAnimation();
        }

    }
}
