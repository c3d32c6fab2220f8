/*
 * Draws a round avatar with a text label centred on it: a radial glow filling the whole circle, a
 * stroked ring, and a gradient-filled inner disc on top. Whether the theme is dark is read once in
 * the constructor. The shaders depend on the view size, so onSizeChanged builds them and onDraw
 * only reuses them; until the first size change the glow and disc paints have no shader.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.TypedValue;
import android.view.View;

import com.talvenia.app.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public final class InitialAvatar extends View {
   public final Paint backgroundPaint;
   public final Paint glowPaint;
   public final Paint ringPaint;
   public final Paint textPaint;
   public final String label;
   public final boolean dark;
   public final ViewFactory dimens;

   public InitialAvatar(MainActivity activity, String label) {
      super(activity);
      this.label = label;
      this.dimens = new ViewFactory(activity);
      // The theme is only compared here, so a theme switch changes nothing for an avatar that
      // already exists; it takes a new view.
      this.dark = VpnUtils.currentTheme == VpnUtils.darkTheme;
      this.backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      this.glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      ringPaint.setStyle(Paint.Style.STROKE);
      // A 1.5 dp stroke turned into pixels, for example 3 px at density 2.
      ringPaint.setStrokeWidth(1.5F * this.dimens.density);
      this.ringPaint = ringPaint;
      Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      textPaint.setColor(-1);
      textPaint.setTextAlign(Paint.Align.CENTER);
      textPaint.setTypeface(this.dimens.getTypeface(600));
      // 26 sp is turned into pixels with the activity's display metrics, so the label follows the
      // user's font scale as well as the screen density.
      textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 26.0F, activity.getResources().getDisplayMetrics()));
      this.textPaint = textPaint;
      this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
   }

   @Override
   public final void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      float cx = (float)w / 2.0F;
      float cy = (float)h / 2.0F;
      float radius = Math.min((float)w, (float)h) / 2.0F;
      // The disc sits 10 dp inside the outer circle. For example, a 100×80 px view at density 2
      // gives radius 40 and inner 20.
      float inner = radius - 10.0F * this.dimens.density;
      LinearGradient background = new LinearGradient(cx - inner, cy - inner, cx + inner, cy + inner, this.dark ? -11241729 : -11899905, this.dark ? -13281306 : -13874210, Shader.TileMode.CLAMP);
      this.backgroundPaint.setShader(background);
      int[] glow = new int[]{VpnUtils.withAlpha(VpnUtils.currentTheme.accent, this.dark ? 0.45F : 0.28F), VpnUtils.withAlpha(VpnUtils.currentTheme.accent, 0.0F)};
      // The stops start at inner/radius, so the first glow colour holds out to the disc's edge and
      // then fades to zero alpha at the outer radius. With radius 40 and inner 20 the fade starts
      // at 0.5.
      RadialGradient glowMaterial = new RadialGradient(cx, cy, radius, glow, new float[]{inner / radius, 1.0F}, Shader.TileMode.CLAMP);
      this.glowPaint.setShader(glowMaterial);
      // The ring colour is picked per theme on each size change, even though the ring's position
      // only depends on onDraw's geometry.
      this.ringPaint.setColor(this.dark ? VpnUtils.withAlpha(-5719809, 0.65F) : VpnUtils.withAlpha(VpnUtils.currentTheme.accent, 0.45F));
   }

   @Override
   public final void onDraw(Canvas canvas) {
      Intrinsics.checkNotNullParameter(canvas, "canvas");
      float cx = (float)this.getWidth() / 2.0F;
      float cy = (float)this.getHeight() / 2.0F;
      float radius = Math.min((float)this.getWidth(), (float)this.getHeight()) / 2.0F;
      float inner = radius - 10.0F * this.dimens.density;
      // Order matters: the glow goes first, the ring 4 dp outside the disc comes next, and the
      // disc is painted last so it covers the centre of both.
      canvas.drawCircle(cx, cy, radius, this.glowPaint);
      canvas.drawCircle(cx, cy, inner + 4.0F * this.dimens.density, this.ringPaint);
      canvas.drawCircle(cx, cy, inner, this.backgroundPaint);
      Paint text = this.textPaint;
      float ascent = text.ascent();
      // Ascent is negative, so subtracting half of ascent plus descent puts the text's vertical
      // middle at cy. For example, ascent −24 and descent 6 give a baseline at cy + 9.
      canvas.drawText(this.label, cx, cy - (ascent + text.descent()) / (float)2, text);
   }
}
