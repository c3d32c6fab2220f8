/*
 * Loading placeholder that draws a rounded rect in the theme's border color. While the view is
 * attached and animators are enabled, it also draws a highlight band sweeping left to right every
 * 1.3 s. onSizeChanged builds the band's gradient, the attached animator runs 0 to 1 with a
 * ViewFloatUpdateListener, and onDraw shifts the gradient by the progress field.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.WeakHashMap;

import kotlin.jvm.internal.Intrinsics;

public final class ShimmerView extends View {
    public ValueAnimator animator;
    public final float cornerRadius;
    public final Paint highlightPaint;
    public final int color;
    public final RectF bounds = new RectF();
    public final Paint shimmerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public LinearGradient shader;
    public float progress;
    public final Matrix matrix = new Matrix();

    public ShimmerView(Context context, float cornerRadius) {
        super(context);
        this.cornerRadius = cornerRadius;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(VpnUtils.currentTheme.border);
        this.highlightPaint = paint;
        this.color = VpnUtils.currentTheme.shimmer;
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        WeakHashMap weakHashMap = Animations.pendingTexts;
        // With system animations turned off, no animator is created, so onDraw paints only the
        // static base.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(new float[]{0.0f, 1.0f});
        animator.setDuration(1300L);
        // It repeats until onDetachedFromWindow cancels it.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ViewFloatUpdateListener(this, 1));
        animator.start();
        this.animator = animator;
    }

    public final void onDetachedFromWindow() {
        ValueAnimator valueAnimator = this.animator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        // Clearing the field stops onDraw from painting the band after detach.
        this.animator = null;
        super.onDetachedFromWindow();
    }

    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        float width = (float) getWidth();
        RectF rectF = this.bounds;
        rectF.set(0.0f, 0.0f, width, (float) getHeight());
        Paint paint = this.highlightPaint;
        float radius = this.cornerRadius;
        canvas.drawRoundRect(rectF, radius, radius, paint);
        LinearGradient linearGradient = this.shader;
        // The band is skipped until onSizeChanged has made the shader, and whenever no animator is
        // running.
        if (linearGradient == null || this.animator == null) {
            return;
        }
        // The band is 60% of the width but never less than 80dp, the same formula onSizeChanged
        // uses.
        float extent = Math.max(((float) getWidth()) * 0.6f, getResources().getDisplayMetrics().density * 80.0f);
        // At progress 0 the band starts at −extent, fully off the left edge; at 1 it starts at
        // width, fully off the right. Example: width 300, extent 180, progress 0.5 gives travelled
        // 240, so the band spans 60..240.
        float travelled = (((float) getWidth()) + extent) * this.progress;
        Matrix matrix = this.matrix;
        matrix.setTranslate((-extent) + travelled, 0.0f);
        linearGradient.setLocalMatrix(matrix);
        canvas.drawRoundRect(rectF, radius, radius, this.shimmerPaint);
    }

    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilt on every size change, because extent depends on width.
        float extent = Math.max(((float) w) * 0.6f, getResources().getDisplayMetrics().density * 80.0f);
        int color = this.color;
        // Fully transparent edges around the opaque highlight color
        this.shader = new LinearGradient(0.0f, 0.0f, extent, 0.0f, new int[]{color & 0xffffff, color, color & 0xffffff}, (float[]) null, Shader.TileMode.CLAMP);
        this.shimmerPaint.setShader(this.shader);
    }
}
