/*
 * Fills its bounds with a solid colour and overlays a radial gradient centred at the top middle.
 * It then draws a ConnectionHalo whose top arc sits near the bottom edge, shifted down by
 * scrollOffset and clipped to the bounds. onBoundsChange runs layoutHalo, which rebuilds the
 * gradient and the halo geometry for the new size. scrollOffset takes effect at the next draw;
 * fixedHeight takes effect at the next layoutHalo.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.Intrinsics;

public final class GlowDrawable extends Drawable {
   public final float baseRadius;
   public final Paint bgPaint;
   public final Paint edgePaint;
   public float fixedHeight;
   public final ConnectionHalo halo;
   public float scrollOffset;

   /**
    * baseRadius is passed to ConnectionHalo as its density and used in layoutHalo as the
    * dp-to-pixel factor.
    */
   public GlowDrawable(float baseRadius) {
      this.baseRadius = baseRadius;
      this.bgPaint = new Paint();
      this.edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      RenderParams params = new RenderParams(70.0F, 128, new int[]{-16249567, -16249567, -15259277, -12228102, -5718017}, new float[]{0.0F, 0.8F, 0.93F, 0.985F, 1.0F}, Color.argb(178, 184, 204, 255), 4.0F, 5.0F, Color.argb(230, 255, 255, 255), 1.2F);
      this.halo = new ConnectionHalo(baseRadius, params);
      // A negative fixedHeight means no fixed lift; layoutHalo then derives the lift from the
      // bounds height.
      this.fixedHeight = -1.0F;
   }

   @Override
   public final void draw(Canvas canvas) {
      Intrinsics.checkNotNullParameter(canvas, "canvas");
      Rect bounds = this.getBounds();
      Intrinsics.checkNotNullExpressionValue(bounds, "getBounds(...)");
      // Empty bounds draw nothing.
      if (bounds.width() > 0 && bounds.height() > 0) {
         Paint background = this.bgPaint;
         background.setColor(-15921386);
         canvas.drawRect(bounds, background);
         canvas.drawRect(bounds, this.edgePaint);
         canvas.save();
         canvas.clipRect(bounds);
         canvas.translate(0.0F, this.scrollOffset);
         this.halo.draw(canvas);
         canvas.restore();
      }
   }

   @Override
   public final int getOpacity() {
      // -1 is PixelFormat.OPAQUE, declaring that the drawable covers all of its bounds.
      return -1;
   }

   public final void layoutHalo(Rect rect) {
      float width = (float) rect.width();
      float height = (float) rect.height();
      if (width > 0.0F && height > 0.0F) {
         float halfWidth = width / 2;
         // The gradient is centred at the top middle with a radius of 70% of the height.
         RadialGradient gradient = new RadialGradient((float) rect.left + halfWidth, (float) rect.top, height * 0.7F, new int[]{440032245, 3824629}, (float[]) null, Shader.TileMode.CLAMP);
         this.edgePaint.setShader(gradient);
         float density = this.baseRadius;
         // The halo radius is the larger of 48% of the width and 420 dp.
         float radius = Math.max(width * 0.48F, 420.0F * density);
         float fixed = this.fixedHeight;
         float lift;
         if (fixed >= 0.0F) {
            lift = fixed;
         } else {
            // The lift is 20% of the height in dp, capped at 150 dp, then converted back to
            // pixels. At density 2 a 1000 px height gives 100 dp, or 200 px. A 2000 px height
            // gives 200 dp, capped to 150 dp, or 300 px.
            lift = Math.min(150.0F, this.getBounds().height() / density * 0.2F) * density;
         }

         float centerX = (float) rect.left + halfWidth;
         // With the centre one radius below bottom - lift, the circle's top edge sits exactly lift
         // pixels above the bottom edge.
         float centerY = (float) rect.bottom - lift + radius;
         this.halo.setGeometry(centerX, centerY, radius);
      }
   }

   @Override
   public final void onBoundsChange(Rect bounds) {
      Intrinsics.checkNotNullParameter(bounds, "bounds");
      this.layoutHalo(bounds);
   }

   @Override
   public final void setAlpha(int alpha) {
   }

   @Override
   public final void setColorFilter(ColorFilter filter) {
   }
}
