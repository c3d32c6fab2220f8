/*
 * Paints a rounded card background in four layers: a vertical gradient fill, a soft radial
 * highlight at the top, an optional glow halo, and an optional stroke border. onBoundsChange
 * builds every shader, the halo geometry and the clip path from the new bounds, and draw only
 * reuses them, so bounds must be set before the first draw. radius acts as a pixel scale for the
 * stroke width, the corners (cornerRadiusFactor × radius) and the glow sizes.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

public final class GradientBorderDrawable extends Drawable {
    public final float cornerRadiusFactor;
    public final boolean dark;
    public final Paint fillPaint = new Paint();
    public final ConnectionHalo glow;
    public final boolean glowEnabled;
    public final Paint gradientPaint;
    public final RectF boundsF = new RectF();
    public final Matrix matrix = new Matrix();
    public final Integer strokeColor;
    public final Paint strokePaint;
    public final Path clipPath = new Path();
    /**
     * Multiplies every size here. For example, radius 2.75 gives a 44 px corner (16 × 2.75) and a
     * stroke 2.75 px wide.
     */
    public final float radius;

    public GradientBorderDrawable(float radius, boolean dark, Integer strokeColor, boolean glowEnabled) {
        this.radius = radius;
        this.dark = dark;
        this.cornerRadiusFactor = 16.0f;
        this.strokeColor = strokeColor;
        this.glowEnabled = glowEnabled;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.gradientPaint = paint;
        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2.setStyle(Paint.Style.STROKE);
        // The stroke is never thinner than 1 px.
        paint2.setStrokeWidth(Math.max(1.0f, radius));
        this.strokePaint = paint2;
        // The dark and light themes give the halo different RenderParams, passed through
        // unchanged.
        this.glow = new ConnectionHalo(radius, dark ? new RenderParams(30.0f, 110, new int[]{-16249567, -16249567, -15259277, -12228102, -5718017}, new float[]{0.0f, 0.8f, 0.93f, 0.985f, 1.0f}, Color.argb(178, 184, 204, 255), 3.0f, 4.0f, Color.argb(230, 255, 255, 255), 1.0f) : new RenderParams(22.0f, 46, new int[]{14936575, 14936575, -1840641}, new float[]{0.0f, 0.94f, 1.0f}, 775576565, 4.0f, 4.0f, -1941607942, 1.2f));
    }

    public final void draw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Rect bounds = getBounds();
        Intrinsics.checkNotNullExpressionValue(bounds, "getBounds(...)");
        // Empty bounds draw nothing. onBoundsChange also skips them, so the shaders and clip path
        // may still be unset at that point.
        if (bounds.width() > 0 && bounds.height() > 0) {
            canvas.save();
            // The fill, highlight and glow are clipped to the rounded rect. restore comes before
            // the stroke, so the border is not clipped.
            canvas.clipPath(this.clipPath);
            canvas.drawRect(bounds, this.fillPaint);
            canvas.drawRect(bounds, this.gradientPaint);
            if (this.glowEnabled) {
                this.glow.draw(canvas);
            }
            canvas.restore();
            Integer strokeColor = this.strokeColor;
            if (strokeColor != null) {
                int color = strokeColor.intValue();
                Paint paint = this.strokePaint;
                paint.setColor(color);
                // A stroke is centered on its path, so insetting by half its width keeps it inside
                // the bounds, and the corner shrinks by the same amount so the outer edge follows
                // the outline. Example: radius 3 gives a stroke 3 px wide, an inset of 1.5 and a
                // corner of 48 − 1.5 = 46.5.
                float inset = paint.getStrokeWidth() / ((float) 2);
                float left = ((float) bounds.left) + inset;
                float top = ((float) bounds.top) + inset;
                float right = ((float) bounds.right) - inset;
                float bottom = ((float) bounds.bottom) - inset;
                RectF rectF = this.boundsF;
                rectF.set(left, top, right, bottom);
                float corner = (this.cornerRadiusFactor * this.radius) - inset;
                canvas.drawRoundRect(rectF, corner, corner, paint);
            }
        }
    }

    public final int getOpacity() {
        // -3 is the value of PixelFormat.TRANSLUCENT.
        return -3;
    }

    public final void getOutline(Outline outline) {
        Intrinsics.checkNotNullParameter(outline, "outline");
        // Uses the same corner as the clip path, so shadows and view clipping follow the drawn
        // shape.
        outline.setRoundRect(getBounds(), this.cornerRadiusFactor * this.radius);
    }

    public final void onBoundsChange(Rect rect) {
        Intrinsics.checkNotNullParameter(rect, "bounds");
        float width = (float) rect.width();
        float height = (float) rect.height();
        if (width > 0.0f && height > 0.0f) {
            float top = (float) rect.top;
            float bottom = (float) rect.bottom;
            Shader.TileMode tileMode = Shader.TileMode.CLAMP;
            boolean dark = this.dark;
            LinearGradient linearGradient = new LinearGradient(0.0f, top, 0.0f, bottom, dark ? -16051680 : -1, dark ? -15721939 : -1117441, tileMode);
            this.fillPaint.setShader(linearGradient);
            // The highlight is a circle of radius 0.8 × width, squashed vertically to 0.6 × height
            // and moved to the top center. For bounds of 500×200 that gives radius 400 and a
            // y-scale of 120/400 = 0.3, so an ellipse 400 px wide and 120 px tall on each side of
            // its center.
            float highlightRadius = width * 0.8f;
            float highlightHeight = height * 0.6f;
            float highlightAlpha = (dark ? 0.22f : 0.12f) * ((float) 255);
            // Alpha is 0.22 × 255 = 56.1 → 56 when dark, and 0.12 × 255 = 30.6 → 31 when light,
            // shifted into the top byte. The second stop has the same RGB with alpha 0, so the
            // highlight fades out at 70% of the radius.
            RadialGradient radialGradient = new RadialGradient(0.0f, 0.0f, highlightRadius, new int[]{((MathKt.roundToInt(highlightAlpha) << 24) & -16777216) | 3824629, 3824629}, new float[]{0.0f, 0.7f}, tileMode);
            Matrix matrix = this.matrix;
            matrix.setScale(1.0f, highlightHeight / highlightRadius);
            matrix.postTranslate(((float) rect.left) + (width / ((float) 2)), (float) rect.top);
            radialGradient.setLocalMatrix(matrix);
            this.gradientPaint.setShader(radialGradient);
            float radius = this.radius;
            // The glow circle is at least 1.3 × width and at least 420 × radius across in radius.
            // Its center sits glowRadius below (bottom − 16 × radius), so its top point lies
            // exactly 16 × radius above the bottom edge and only that arc shows.
            float glowRadius = Math.max(width * 1.3f, 420.0f * radius);
            this.glow.setGeometry(((float) rect.left) + (width / ((float) 2)), (((float) rect.bottom) - (16.0f * radius)) + glowRadius, glowRadius);
            RectF rectF = this.boundsF;
            rectF.set(rect);
            Path path = this.clipPath;
            // Reset first so the rounded rect from the previous bounds is not kept in the path.
            path.reset();
            float cornerFactor = this.cornerRadiusFactor;
            path.addRoundRect(rectF, cornerFactor * radius, cornerFactor * radius, Path.Direction.CW);
        }
    }

    /**
     * Alpha and color filters are not applied; the paints keep their own colors.
     */
    public final void setAlpha(int alpha) {
    }

    public final void setColorFilter(ColorFilter colorFilter) {
    }
}
