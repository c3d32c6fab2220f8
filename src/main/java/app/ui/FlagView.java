/*
 * Custom view that draws a small fixed design for a two-letter code on a 30 by 20 unit grid,
 * scaled to fit the view and clipped to a rounded rectangle. onDraw picks the design by comparing
 * the normalized code against nine literals. It builds the design from the fill, stroke and star
 * helpers, which all share one Paint. A code with no branch draws nothing inside the clip.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;
import com.talvenia.app.MainActivity;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.text.StringsKt;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class FlagView extends View {

  public final String countryCode;
  public final Paint fillPaint;
  /**
   * Reused by onDraw for the clip outline and reset at the start of each draw.
   */
  public final Path path;

  public FlagView(MainActivity context, String countryCode) {
    super(context);

    // The code is trimmed and upper-cased with Locale.ROOT, so input such as " us " matches the
    // "US" branch and the case mapping does not depend on the device locale.
    String trimmed = StringsKt.trim(countryCode).toString();
    this.countryCode = trimmed.toUpperCase(Locale.ROOT);
    // This one Paint is shared by every helper, so each helper
    // sets its own style and color.
    this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.path = new Path();
    // Accessibility services skip this view.
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  public final void fillCircle(Canvas canvas, long color, float cx, float cy, float radius) {
    this.fillPaint.setStyle(Paint.Style.FILL);
    // Colors arrive as longs holding ARGB; the int cast keeps the low 32 bits, which form the
    // packed ARGB int that Paint expects.
    this.fillPaint.setColor((int) color);
    canvas.drawCircle(cx, cy, radius, this.fillPaint);
  }

  public final void strokeLine(Canvas canvas, long color, float width, float x1, float y1, float x2, float y2) {
    this.fillPaint.setStyle(Paint.Style.STROKE);
    this.fillPaint.setStrokeWidth(width);
    // BUTT caps end each stroke exactly at its endpoints instead of extending it by half the
    // stroke width.
    this.fillPaint.setStrokeCap(Paint.Cap.BUTT);
    this.fillPaint.setColor((int) color);
    canvas.drawLine(x1, y1, x2, y2, this.fillPaint);
  }

  public final void fillRect(Canvas canvas, long color, float left, float top, float width, float height) {
    this.fillPaint.setStyle(Paint.Style.FILL);
    this.fillPaint.setColor((int) color);
    // The helper takes a width and height, not a right and bottom edge; drawRect receives left +
    // width and top + height.
    canvas.drawRect(left, top, left + width, top + height, this.fillPaint);
  }

  // Five-pointed star: outer and inner points alternate, inner radius is 0.382 of the outer one.
  public final void fillStar(Canvas canvas, float cx, float cy, float radius, float rotationDegrees) {
    Path path = new Path();
    for (int i = 0; i < 10; i++) {
      float pointRadius = radius;
      if (i % 2 == 1) {
        pointRadius *= (float) 0.382;
      }
      // Vertices step by pi/5 (36 degrees), starting straight up at -90 degrees plus the rotation
      // converted from degrees. With rotation 0, i = 0 lands at (cx, cy - radius), and i = 1 lies
      // 36 degrees clockwise on screen at the inner radius.
      double angle = rotationDegrees * 3.141592653589793d / 180 + (i * 3.141592653589793d / 5 + -1.5707963267948966d);
      float x = (float) (Math.cos(angle) * pointRadius + cx);
      float y = (float) (Math.sin(angle) * pointRadius + cy);
      if (i == 0) {
        path.moveTo(x, y);
      } else {
        path.lineTo(x, y);
      }
    }
    path.close();
    this.fillPaint.setStyle(Paint.Style.FILL);
    this.fillPaint.setColor(-256);
    canvas.drawPath(path, this.fillPaint);
  }

  @Override
  public final void onDraw(Canvas canvas) {
    // The scale is the smaller of the two fit ratios, so the whole 3:2 grid stays visible. A 90 by
    // 40 view gives min(3, 2) = 2, so the drawing is 60 by 40 and is offset 15 px horizontally and
    // 0 px vertically.
    float scale = Math.min(getWidth() / 30.0f, getHeight() / 20.0f);
    // A view with zero width or height gives scale 0, and nothing is drawn.
    if (scale <= 0.0f) {
      return;
    }
    // This save and the restore at the end bracket the translate, scale and clip, so none of them
    // leak into later drawing on the same canvas.
    canvas.save();
    canvas.translate((getWidth() - (30.0f * scale)) / 2.0f, (getHeight() - (scale * 20.0f)) / 2.0f);
    canvas.scale(scale, scale);
    this.path.reset();
    // The corner radius is 2 grid units, so the rounding grows with the scale.
    this.path.addRoundRect(0.0f, 0.0f, 30.0f, 20.0f, 2.0f, 2.0f, Path.Direction.CW);
    canvas.clipPath(this.path);
    this.fillPaint.setStyle(Paint.Style.FILL);
    String code = this.countryCode;


        if (code.equals("ID")) {
          fillRect(canvas, 4293328913L, 0.0f, 0.0f, 30.0f, 10.0f);
          fillRect(canvas, 4294967295L, 0.0f, 10.0f, 30.0f, 10.0f);

        } else if (code.equals("SG")) {
          fillRect(canvas, 4293866304L, 0.0f, 0.0f, 30.0f, 10.0f);
          fillRect(canvas, 4294967295L, 0.0f, 10.0f, 30.0f, 10.0f);
          fillCircle(canvas, 4294967295L, 7.4f, 5.0f, 3.1f);
          fillCircle(canvas, 4293866304L, 8.6f, 5.0f, 3.1f);
          for (Pair pair : (List<Pair>) ArraysKt.asList(new Pair[]{
              new Pair(Float.valueOf(11.4f), Float.valueOf(3.0f)),
              new Pair(Float.valueOf(13.2f), Float.valueOf(4.2f)),
              new Pair(Float.valueOf(12.5f), Float.valueOf(6.4f)),
              new Pair(Float.valueOf(10.3f), Float.valueOf(6.4f)),
              new Pair(Float.valueOf(9.6f), Float.valueOf(4.2f))
          })) {
            fillCircle(
                canvas,
                4294967295L,
                ((Number) pair.getFirst()).floatValue(),
                ((Number) pair.getSecond()).floatValue(),
                0.55f);
          }
        } else if (code.equals("US")) {
          fillRect(canvas, 4294967295L, 0.0f, 0.0f, 30.0f, 20.0f);
          for (int i = 0; i < 7; i++) {
            // Seven stripes, each 20/13 units tall, are spaced two stripe heights apart (3.0769231
            // is 40/13). Stripe 6 starts at 18.46 and ends at 20, the bottom edge.
            fillRect(canvas, 4289864244L, 0.0f, i * 3.0769231f, 30.0f, 1.5384616f);
          }
          // Drawn after the stripes, so it covers their left ends in the top 10.8 units.
          fillRect(canvas, 4282137454L, 0.0f, 0.0f, 13.0f, 10.8f);

        } else if (code.equals("CN")) {
          fillRect(canvas, 4293794853L, 0.0f, 0.0f, 30.0f, 20.0f);
          // One star of radius 3, then four stars of radius 1 whose positions and rotations in
          // degrees come from the triples.
          fillStar(canvas, 5.0f, 5.0f, 3.0f, 0.0f);
          for (Triple triple : (List<Triple>) ArraysKt.asList(new Triple[]{
              new Triple(Float.valueOf(10.0f), Float.valueOf(2.0f), Float.valueOf(18.0f)),
              new Triple(Float.valueOf(12.0f), Float.valueOf(4.0f), Float.valueOf(45.0f)),
              new Triple(Float.valueOf(12.0f), Float.valueOf(7.0f), Float.valueOf(0.0f)),
              new Triple(Float.valueOf(10.0f), Float.valueOf(9.0f), Float.valueOf(20.0f))
          })) {
            fillStar(
                canvas,
                ((Number) triple.getFirst()).floatValue(),
                ((Number) triple.getSecond()).floatValue(),
                1.0f,
                ((Number) triple.getThird()).floatValue());
          }

        } else if (code.equals("JP")) {
          fillRect(canvas, 4294967295L, 0.0f, 0.0f, 30.0f, 20.0f);
          fillCircle(canvas, 4290510893L, 15.0f, 10.0f, 6.0f);

        } else if (code.equals("DE")) {
          // Three bands of 6.67 units each are stacked from the top; 13.33 + 6.67 reaches the full
          // height of 20.
          fillRect(canvas, 4278190080L, 0.0f, 0.0f, 30.0f, 6.67f);
          fillRect(canvas, 4292673536L, 0.0f, 6.67f, 30.0f, 6.67f);
          fillRect(canvas, 4294954496L, 0.0f, 13.33f, 30.0f, 6.67f);

        } else if (code.equals("NL")) {
          fillRect(canvas, 4289600552L, 0.0f, 0.0f, 30.0f, 6.67f);
          fillRect(canvas, 4294967295L, 0.0f, 6.67f, 30.0f, 6.67f);
          fillRect(canvas, 4280370827L, 0.0f, 13.33f, 30.0f, 6.67f);

        } else if (code.equals("FR")) {
          fillRect(canvas, 4278212004L, 0.0f, 0.0f, 10.0f, 20.0f);
          fillRect(canvas, 4294967295L, 10.0f, 0.0f, 10.0f, 20.0f);
          fillRect(canvas, 4293869877L, 20.0f, 0.0f, 10.0f, 20.0f);

        } else if (code.equals("GB")) {
          fillRect(canvas, 4278264169L, 0.0f, 0.0f, 30.0f, 20.0f);
          strokeLine(canvas, 4294967295L, 4.0f, 0.0f, 0.0f, 30.0f, 20.0f);
          strokeLine(canvas, 4294967295L, 4.0f, 30.0f, 0.0f, 0.0f, 20.0f);
          // Wider strokes go first and narrower strokes are drawn over them, so the order of these
          // calls decides which lines show on top.
          strokeLine(canvas, 4294967295L, 6.0f, 15.0f, 0.0f, 15.0f, 20.0f);
          strokeLine(canvas, 4294967295L, 6.0f, 0.0f, 10.0f, 30.0f, 10.0f);
          strokeLine(canvas, 4291301422L, 3.0f, 15.0f, 0.0f, 15.0f, 20.0f);
          strokeLine(canvas, 4291301422L, 3.0f, 0.0f, 10.0f, 30.0f, 10.0f);
        }

    canvas.restore();
  }

  /**
   * Lists the same nine codes as the branches in onDraw; the two must change together, or a listed
   * code draws nothing.
   */
  public static final Set SUPPORTED_COUNTRIES = SetsKt.setOf(new String[]{"ID", "SG", "US", "JP", "CN", "DE", "NL", "FR", "GB"});
}
