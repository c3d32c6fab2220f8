/*
 * Draws a circular progress gauge for a value in 0..1: a faint full track, a coloured arc that
 * starts at 12 o'clock and runs clockwise, and a blurred glow under the arc on API 28 and later.
 * Centred text comes from the formatter. The constructor clamps the value and can start an
 * animation from a previous value. The arc's sweep-gradient shader is cached, keyed on lastSweep,
 * and onSizeChanged resets that key so the next draw rebuilds it.
 */
package app.ui;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

import com.talvenia.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class ProgressRing extends View {
   public final Paint trackPaint;
   public final Paint arcPaint;
   public final Paint glowPaint;
   public final Paint textPaint;
   public final RectF arcBounds;
   public final MainActionHandler formatter;
   /**
    * The value drawn each frame. onDraw handles NaN and values at or beyond the ends itself, so it
    * does not rely on the field staying clamped.
    */
   public float progress;
   /**
    * Sweep angle the current arc shader was built for; NaN means no valid shader.
    */
   public float lastSweep;
   public final boolean dark;
   public final ViewFactory dimens;

   /**
    * The starting value is passed through RangesKt.coerceIn before use. When previousProgress is non-null
    * and differs from that result, the ring animates from it to the new value.
    */
   public ProgressRing(MainActivity activity, float initialProgress, Float previousProgress, MainActionHandler formatter) {
      super(activity);
      this.formatter = formatter;
      ViewFactory viewFactory = new ViewFactory(activity);
      this.dimens = viewFactory;
      int textColor = VpnUtils.currentTheme.textPrimary;
      boolean isDark;
      if (VpnUtils.currentTheme == VpnUtils.darkTheme) {
         isDark = true;
      } else {
         isDark = false;
      }

      this.dark = isDark;
      // For example, 1.3 becomes 1.0 and −0.2 becomes 0.0. A NaN passes through unchanged, and
      // onDraw draws no arc for it.
      this.progress = RangesKt.coerceIn(initialProgress, 0.0F, 1.0F);
      Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
      Paint.Style stroke = Paint.Style.STROKE;
      track.setStyle(stroke);
      float trackAlpha;
      if (this.dark) {
         trackAlpha = 0.1F;
      } else {
         trackAlpha = 0.08F;
      }

      // The mask 16777215 keeps only the low 24 color bits of textColor and the top byte carries
      // alpha. For example, 0.1 × 255 = 25.5 goes through MathKt.roundToInt to give the dark-theme track
      // alpha.
      track.setColor(MathKt.roundToInt(trackAlpha * 255) << 24 | 16777215 & textColor);
      this.trackPaint = track;
      Paint sweep = new Paint(Paint.ANTI_ALIAS_FLAG);
      sweep.setStyle(stroke);
      Paint.Cap roundCap = Paint.Cap.ROUND;
      sweep.setStrokeCap(roundCap);
      this.arcPaint = sweep;
      Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
      glow.setStyle(stroke);
      glow.setStrokeCap(roundCap);
      // The blur is set only from API 28, and the glow arc is drawn only under the same check, so
      // older versions show the arc with no glow.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
         glow.setMaskFilter(new BlurMaskFilter(viewFactory.density * 7.0F, BlurMaskFilter.Blur.NORMAL));
      }

      this.glowPaint = glow;
      Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
      text.setColor(textColor);
      text.setTextAlign(Paint.Align.CENTER);
      text.setTypeface(viewFactory.getTypeface(700));
      // Tabular figures give every digit the same width, so the centred text does not shift
      // sideways as the number changes.
      text.setFontFeatureSettings("tnum");
      text.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24.0F, activity.getResources().getDisplayMetrics()));
      this.textPaint = text;
      this.arcBounds = new RectF();
      // NaN never equals any float, so the first draw always builds the arc shader.
      this.lastSweep = Float.NaN;
      // The ring is exposed to accessibility services.
      this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
      if (previousProgress != null) {
         if (previousProgress.floatValue() != this.progress) {
            float prev = RangesKt.coerceIn(previousProgress.floatValue(), 0.0F, 1.0F);
            // Both ends are clamped, so the animation only moves between values in 0..1.
            Animations.animateValue(this, prev, this.progress, new PayloadFunction(3, this));
         }
      }
   }

   @Override
   public final void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      // The arc shader is centred on the view, so a new size builds it again on the next draw.
      this.lastSweep = Float.NaN;
   }

   @Override
   public final void onDraw(Canvas canvas) {
      Intrinsics.checkNotNullParameter(canvas, "canvas");
      // The inset of 9 dp leaves room for half of the 10 dp stroke. At density 2 the stroke is 20
      // px, the inset 18 px, and the arc's outer edge ends 8 px inside the view.
      float strokeWidth = 10.0F * this.dimens.density;
      float cx = (float)this.getWidth() / 2.0F;
      float cy = (float)this.getHeight() / 2.0F;
      float radius = Math.min((float)this.getWidth(), (float)this.getHeight()) / 2.0F - 9.0F * this.dimens.density;
      RectF bounds = this.arcBounds;
      bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
      Paint track = this.trackPaint;
      track.setStrokeWidth(strokeWidth);
      canvas.drawCircle(cx, cy, radius, track);
      float current = this.progress;
      float sweep;
      // NaN or any value ≤ 0 draws no arc, and any value ≥ 1 draws the full circle. Anything else
      // gets at least 4°, so 0.005 (1.8°) still shows a 4° arc while 0.5 gives 180°.
      if (!Float.isNaN(current) && current > 0.0F) {
         if (current >= 1.0F) {
            sweep = 360.0F;
         } else {
            sweep = Math.max(4.0F, current * 360.0F);
         }
      } else {
         sweep = 0.0F;
      }

      if (sweep > 0.0F) {
         float level = this.progress;
         AlertLevel alert;
         // Thresholds are inclusive: 0.75 is already a warning and 0.9 already danger.
         if (level >= 0.9F) {
            alert = AlertLevel.DANGER;
         } else if (level >= 0.75F) {
            alert = AlertLevel.WARNING;
         } else {
            alert = AlertLevel.NORMAL;
         }

         // The colour branch goes by ordinal, so reordering the AlertLevel constants would change
         // which colours each level gets.
         int ordinal = alert.ordinal();
         int[] colors;
         if (ordinal == 0) {
            colors = new int[]{-11899905, -5719809};
         } else {
            int base;
            if (ordinal == 1) {
               if (this.dark) {
                  base = -543417;
               } else {
                  base = -1533428;
               }
            } else if (ordinal == 2) {
               if (this.dark) {
                  base = -38032;
               } else {
                  base = -1750963;
               }
            } else {
               throw new kotlin.NoWhenBranchMatchedException();
            }

            // end color: the base color blended 35% toward white, channel by channel
            int blended = VpnUtils.interpolateChannelClamped(base, -1, 0.35F, 24) << 24 | VpnUtils.interpolateChannelClamped(base, -1, 0.35F, 16) << 16 | VpnUtils.interpolateChannelClamped(base, -1, 0.35F, 8) << 8 | VpnUtils.interpolateChannelClamped(base, -1, 0.35F, 0);
            colors = new int[]{base, blended};
         }

         float last = this.lastSweep;
         Paint arc = this.arcPaint;
         // The shader is only rebuilt when the sweep or the size changes, which avoids allocating
         // a gradient and matrix every frame.
         if (last != sweep) {
            // rotate the gradient back by the round cap so the cap starts with the first color
            float capDegrees = (float)Math.toDegrees((double)(strokeWidth / (float)2 / radius));
            // The gradient runs from the first colour to the second over the sweep plus both caps,
            // then holds the second colour. A 180° sweep with 5.73° caps ends at (180 + 11.46) /
            // 360 ≈ 0.532; the clamp keeps the stop inside 0.01..1.
            float gradientEnd = RangesKt.coerceIn((sweep + (float)2 * capDegrees) / 360.0F, 0.01F, 1.0F);
            Shader shader = new SweepGradient(cx, cy, new int[]{colors[0], colors[1], colors[1]}, new float[]{0.0F, gradientEnd, 1.0F});
            Matrix matrix = new Matrix();
            matrix.setRotate(-capDegrees, cx, cy);
            shader.setLocalMatrix(matrix);
            arc.setShader(shader);
            this.lastSweep = sweep;
         }

         // Glow alpha is 0.45 × 255 = 114.75, rounded to 115 on dark, or 0.3 × 255 = 76.5, rounded
         // to 77 on light, over the first arc colour.
         int glowColor = colors[0] & 16777215 | MathKt.roundToInt((this.dark ? 0.45F : 0.3F) * 255) << 24;
         Paint glow = this.glowPaint;
         glow.setColor(glowColor);
         glow.setStrokeWidth(strokeWidth);
         canvas.save();
         // Turning the canvas −90° makes angle 0 point to 12 o'clock for both arcs and their
         // shader. save and restore keep the text below unrotated.
         canvas.rotate(-90.0F, cx, cy);
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            canvas.drawArc(this.arcBounds, 0.0F, sweep, false, glow);
         }

         arc.setStrokeWidth(strokeWidth);
         canvas.drawArc(this.arcBounds, 0.0F, sweep, false, arc);
         canvas.restore();
      }

      // The text is drawn even when no arc is drawn, and the formatter gets the raw field value,
      // which may be NaN.
      String text = (String)this.formatter.invoke(this.progress);
      Paint textPaint = this.textPaint;
      float ascent = textPaint.ascent();
      canvas.drawText(text, cx, cy - (ascent + textPaint.descent()) / (float)2, textPaint);
   }
}
