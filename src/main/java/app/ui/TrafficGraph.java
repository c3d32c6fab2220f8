/*
 * Plots two series from a list of SpeedSample points, down and up, as two lines across the view's
 * width. A gradient-filled area sits under the down line, and a baseline runs along the bottom.
 * samples and range are public mutable fields that onDraw reads on every draw. The fill gradient
 * depends on the height, so onSizeChanged sets it; the three paths are reused and reset at the
 * start of each draw.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

import com.talvenia.app.MainActivity;

import java.util.Iterator;
import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class TrafficGraph extends View {
   public static final int INITIAL_VALUE = 0;
   public final Paint fillPaint;
   public final Paint strokePaint;
   public final Paint dotPaint;
   /**
    * Chosen once from the theme in the constructor; both the down line and the fill gradient use
    * it.
    */
   public final int lineColor;
   public final Paint gridPaint;
   public final Path upperPath;
   public final Path lowerPath;
   public final Path areaPath;
   /**
    * Elements are cast to SpeedSample while drawing. Any list with fewer than two entries, such as
    * the empty default, draws nothing.
    */
   public List samples;
   /**
    * Traffic value that reaches the top of the graph; larger values are clipped to the top, and
    * anything below 1 is treated as 1.
    */
   public long range;
   public final ViewFactory dimens;

   public TrafficGraph(MainActivity activity) {
      super(activity);
      this.dimens = new ViewFactory(activity);
      this.lineColor = VpnUtils.currentTheme == VpnUtils.darkTheme ? -11241729 : -12952587;
      int deltaFill = VpnUtils.currentTheme == VpnUtils.darkTheme ? -5654017 : -7363585;
      Paint corner = new Paint(Paint.ANTI_ALIAS_FLAG);
      corner.setStyle(Paint.Style.FILL);
      corner.setPathEffect(new CornerPathEffect(6.0F * this.dimens.density));
      this.fillPaint = corner;
      Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
      Paint.Style stroke = Paint.Style.STROKE;
      line.setStyle(stroke);
      line.setColor(this.lineColor);
      line.setStrokeWidth(1.6F * this.dimens.density);
      Paint.Join roundJoin = Paint.Join.ROUND;
      line.setStrokeJoin(roundJoin);
      Paint.Cap roundCap = Paint.Cap.ROUND;
      line.setStrokeCap(roundCap);
      line.setPathEffect(new CornerPathEffect(6.0F * this.dimens.density));
      this.strokePaint = line;
      Paint deltaStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
      deltaStroke.setStyle(stroke);
      deltaStroke.setColor(deltaFill);
      deltaStroke.setStrokeWidth(1.2F * this.dimens.density);
      deltaStroke.setStrokeJoin(roundJoin);
      deltaStroke.setStrokeCap(roundCap);
      deltaStroke.setPathEffect(new CornerPathEffect(6.0F * this.dimens.density));
      this.dotPaint = deltaStroke;
      Paint gridPaint = new Paint();
      // The grid line's alpha is 0.12 × 255 = 30.6, rounded to 31, over the theme's primary text
      // colour.
      gridPaint.setColor(VpnUtils.currentTheme.textPrimary & 16777215 | MathKt.roundToInt(0.12F * 255) << 24);
      gridPaint.setStrokeWidth(1.0F * this.dimens.density);
      this.gridPaint = gridPaint;
      this.upperPath = new Path();
      this.lowerPath = new Path();
      this.areaPath = new Path();
      this.samples = CollectionsKt.emptyList();
      this.range = 16000L;
      // The graph is decorative.
      this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
   }

   @Override
   public final void onDraw(Canvas canvas) {
      Intrinsics.checkNotNullParameter(canvas, "canvas");
      // Nothing is drawn at all below two points, not even the baseline.
      if (this.samples.size() < 2) {
         return;
      }

      float width = (float)this.getWidth();
      // A 2 dp gap is kept at the top. The baseline sits half a dp above the bottom, so a 1 dp
      // line falls fully inside the view.
      float padding = 2.0F * this.dimens.density;
      float usableHeight = (float)this.getHeight() - padding;
      float floor = (float)this.getHeight() - 0.5F * this.dimens.density;
      canvas.drawLine(0.0F, floor, width, floor, this.gridPaint);
      this.upperPath.reset();
      this.lowerPath.reset();
      this.areaPath.reset();
      Iterator iterator = this.samples.iterator();
      int index = 0;

      while (iterator.hasNext()) {
         SpeedSample point = (SpeedSample)iterator.next();
         int count = this.samples.size();
         float xLevel;
         if (count < 2) {
            xLevel = width;
         } else {
            // Points are spread evenly from the left edge to the right edge. For example, five
            // samples on a 400 px view land at x = 0, 100, 200, 300 and 400.
            xLevel = width * (float)index / (float)(count - 1);
         }

         long down = point.down;
         long scale = this.range;
         float downSpan = usableHeight - this.dimens.density * 1.0F;
         if (down < 0L) {
            down = 0L;
         }

         if (scale < 1L) {
            scale = 1L;
         }

         // Negative values count as 0 and values at or above range sit at the top. For example, at
         // height 100 px and density 2: padding is 4, usable height 96 and span 94, so down = 8000
         // with range 16000 gives 94 − 47 + 4 = 51. Zero gives 98 and a full value gives 4.
         float yDown = downSpan - RangesKt.coerceIn((float)down / scale, 0.0F, 1.0F) * downSpan + padding;
         long up = point.up;
         long upScale = this.range;
         float upSpan = usableHeight - this.dimens.density * 1.0F;
         if (up < 0L) {
            up = 0L;
         }

         if (upScale < 1L) {
            upScale = 1L;
         }

         // The up value goes through the same scale and offsets as the down value above, so both
         // lines share one axis.
         float yUp = upSpan - RangesKt.coerceIn((float)up / upScale, 0.0F, 1.0F) * upSpan + padding;
         // The fill area starts on the baseline and rises to the first down point, so its left
         // side is closed.
         if (index == 0) {
            this.upperPath.moveTo(xLevel, yDown);
            this.lowerPath.moveTo(xLevel, yUp);
            this.areaPath.moveTo(xLevel, floor);
            this.areaPath.lineTo(xLevel, yDown);
         } else {
            this.upperPath.lineTo(xLevel, yDown);
            this.lowerPath.lineTo(xLevel, yUp);
            this.areaPath.lineTo(xLevel, yDown);
         }

         index++;
      }

      // The last point's x equals width, so this drops straight down to the baseline. close then
      // runs back along the bottom to the start.
      this.areaPath.lineTo(width, floor);
      this.areaPath.close();
      // The fill goes first so both lines stay on top of it, and the up line is drawn last, over
      // the down line.
      canvas.drawPath(this.areaPath, this.fillPaint);
      canvas.drawPath(this.upperPath, this.strokePaint);
      canvas.drawPath(this.lowerPath, this.dotPaint);
   }

   @Override
   public final void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      int line = this.lineColor;
      float alpha;
      if (VpnUtils.currentTheme == VpnUtils.darkTheme) {
         alpha = 0.42F;
      } else {
         alpha = 0.3F;
      }

      // The fill fades from alpha 107 (0.42 × 255 = 107.1) on dark or 77 (0.3 × 255 = 76.5) on
      // light at the top, to 5 (0.02 × 255 = 5.1) at the bottom. It uses the line's colour and
      // spans the new height.
      LinearGradient fillGradient = new LinearGradient(0.0F, 0.0F, 0.0F, (float)h, MathKt.roundToInt(alpha * 255) << 24 | line & 16777215, MathKt.roundToInt(0.02F * 255) << 24 | line & 16777215, Shader.TileMode.CLAMP);
      this.fillPaint.setShader(fillGradient);
   }
}
