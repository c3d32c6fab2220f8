/*
 * Paints a layered circular glow in four passes, back to front: a soft radial halo reaching past
 * the circle, a gradient-filled disc, a blurred stroke and a sharp outline stroke. The constructor
 * builds the two stroke paints from RenderParams values scaled by density. setGeometry supplies
 * the centre, the radius and the shaders for the two fill paints. Until it runs, centre and radius
 * are zero and those paints have no shader.
 */
package app.ui;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Build;

public final class ConnectionHalo {
   public final Paint blurPaint;
   public float centerX;
   public float centerY;
   public final float density;
   public final Paint haloPaint;
   public float radius;
   public final Paint ringPaint;
   public final RenderParams style;
   public final Paint strokePaint;

   public ConnectionHalo(float density, RenderParams style) {
      this.density = density;
      this.style = style;
      this.haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      this.ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      Paint blur = new Paint(Paint.ANTI_ALIAS_FLAG);
      Paint.Style stroke = Paint.Style.STROKE;
      blur.setStyle(stroke);
      blur.setColor(style.count);
      blur.setStrokeWidth(style.spacing * density);
      // The blur mask is only attached on API 28 and above; on older versions this stroke draws
      // unblurred.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
         BlurMaskFilter filter = new BlurMaskFilter(style.radius * density, BlurMaskFilter.Blur.NORMAL);
         blur.setMaskFilter(filter);
      }

      this.blurPaint = blur;
      Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
      outline.setStyle(stroke);
      outline.setColor(style.steps);
      outline.setStrokeWidth(style.opacity * density);
      this.strokePaint = outline;
   }

   public final void draw(Canvas canvas) {
      // The halo circle extends style.scale dp beyond the ring radius, matching the outerRadius
      // that setGeometry gives its gradient.
      canvas.drawCircle(this.centerX, this.centerY, this.radius + this.density * this.style.scale, this.haloPaint);
      canvas.drawCircle(this.centerX, this.centerY, this.radius, this.ringPaint);
      canvas.drawCircle(this.centerX, this.centerY, this.radius, this.blurPaint);
      canvas.drawCircle(this.centerX, this.centerY, this.radius, this.strokePaint);
   }

   public final void setGeometry(float x, float y, float radius) {
      this.centerX = x;
      this.centerY = y;
      this.radius = radius;
      RenderParams style = this.style;
      float scale = style.scale;
      float density = this.density;
      // style.columns supplies the alpha in the top byte. The last gradient stop uses the same low
      // 24 bits with a zero top byte, so the halo fades to fully transparent at its edge.
      int edgeColor = style.columns << 24 | 3824629;
      float outerRadius = radius + scale * density;
      // Fraction of outerRadius where the solid edge colour ends, 20 dp inside the ring. With
      // radius 300, density 2 and scale 70, outerRadius is 440 and innerStop is (300 - 40) / 440,
      // about 0.59. A radius under 20 dp gives a negative value, which is clamped to 0 below.
      float innerStop = (radius - 20.0F * density) / outerRadius;
      Shader.TileMode mode = Shader.TileMode.CLAMP;
      RadialGradient halo = new RadialGradient(x, y, outerRadius, new int[]{edgeColor, edgeColor, 3824629}, new float[]{0.0F, innerStop < 0.0F ? 0.0F : innerStop, 1.0F}, mode);
      this.haloPaint.setShader(halo);
      // RadialGradient needs style.sizes and style.offsets to have the same length; it throws
      // IllegalArgumentException otherwise.
      RadialGradient ring = new RadialGradient(x, y, radius, style.sizes, style.offsets, mode);
      this.ringPaint.setShader(ring);
   }
}
