/*
 * Draws a still connecting indicator: a 110-degree arc that starts at the top, with a gradient
 * along it and a two-layer dot at its end. Colours are taken from the current theme once, in the
 * constructor, and all sizes scale with the factory's density. The gradient shader is built in
 * onSizeChanged because it needs the view's centre. onDraw reuses the same paints and rectangle on
 * every pass.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.view.View;

import com.talvenia.app.MainActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

public final class ConnectingSpinner extends View {
    public final ViewFactory factory;
    public final boolean dark;
    public final int color;
    public final Paint arcPaint;
    public final Paint dotPaint;
    public final RectF arcRect;

    public ConnectingSpinner(MainActivity activity) {
        super(activity);
        this.factory = new ViewFactory(activity);
        Theme theme = VpnUtils.currentTheme;
        boolean dark = theme == VpnUtils.darkTheme;
        this.dark = dark;
        // With the dark theme a fixed colour is used in place of the theme accent.
        this.color = dark ? -1117441 : theme.accent;
        Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        this.arcPaint = arcPaint;
        this.dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.arcRect = new RectF();
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        float cx = getWidth() / 2.0f;
        float cy = getHeight() / 2.0f;
        float radius = 69.0f * this.factory.density;
        this.arcPaint.setStrokeWidth(2.5f * this.factory.density);
        this.arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.save();
        // Rotating by -90 degrees moves angle 0, where both the arc and the gradient begin, to the
        // top of the view; the shader follows the canvas rotation too.
        canvas.rotate(-90.0f, cx, cy);
        canvas.drawArc(this.arcRect, 0.0f, 110.0f, false, this.arcPaint);
        // The dot centre is the arc's end point at 110 degrees, measured in the rotated frame.
        double radians = Math.toRadians(110.0d);
        float endX = ((float) Math.cos(radians)) * radius;
        float dotX = endX + cx;
        float dotY = (((float) Math.sin(radians)) * radius) + cy;
        // The halo keeps the colour's RGB bits and sets alpha to round(0.33 * 255) = 84, under a
        // smaller core drawn next.
        this.dotPaint.setColor((MathKt.roundToInt(0.33f * 255) << 24) | (this.color & 16777215));
        canvas.drawCircle(dotX, dotY, 4.0f * this.factory.density, this.dotPaint);
        this.dotPaint.setColor(this.dark ? -1 : this.color);
        canvas.drawCircle(dotX, dotY, 1.8f * this.factory.density, this.dotPaint);
        canvas.restore();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int base = this.color & 16777215;
        // Stops run from transparent at 0, to alpha 0x80 at 0.18, to opaque at 110/360 = 0.30555
        // where the arc ends, then back to transparent just after. Integer.MIN_VALUE supplies
        // alpha 0x80 and -16777216 supplies 0xFF over the masked RGB.
        this.arcPaint.setShader(new SweepGradient(w / 2.0f, h / 2.0f, new int[]{base, base | Integer.MIN_VALUE, -16777216 | base, base}, new float[]{0.0f, 0.18f, 0.30555555f, 0.30655554f}));
    }
}
