/*
 * Draws the map layer for the motion overlay. Each onDraw samples the shared MotionOverlayView
 * motion state once at the current uptime. It paints the land dots of overlay.landGrid in a
 * Mercator projection centred on the camera, then the dashed connection arc grown to arcProgress,
 * a dim marker and the amber and green glows. Point, bin and path buffers are fields reused across
 * frames, so a frame allocates only when a buffer must grow. While the frame reports movement the
 * view schedules its own next frame; once it is still, it invalidates overlay.groundLayer instead.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.SystemClock;
import android.view.View;

import com.talvenia.app.MainActivity;

import kotlin.math.MathKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import kotlin.ranges.RangesKt;

/** Map view that draws the dot grid, the connection arc and the endpoint markers. */
public final class TrafficGraphView extends View {
    public final Paint dashPaint;
    public final Path linePath = new Path();
    public final PathMeasure pathMeasure = new PathMeasure();
    public final MotionOverlayView overlay;
    public final Path segmentPath = new Path();
    public final Paint strokePaint;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds the x, y pairs of one row's visible land dots at a time; it is replaced with one of
     * twice the visible column count when too small.
     */
    public float[] pointBuffer = new float[512];
    /**
     * Thirteen brightness buckets (0 to 12) of x, y pairs, used when a row gets the horizontal
     * fade; each starts at 64 floats and doubles when full.
     */
    public final float[][] binBuffers = new float[13][64];
    /**
     * These count floats, not points, per bucket, as Canvas.drawPoints expects.
     */
    public final int[] binCounts = new int[13];

    public TrafficGraphView(MotionOverlayView outer, MainActivity activity) {
        super(activity);
        this.overlay = outer;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Round caps make each drawPoints entry a round dot 2.4 dp across.
        paint.setStrokeWidth(2.4f * outer.density);
        paint.setColor(outer.primaryColor);
        this.strokePaint = paint;
        Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(1.5f * outer.density);
        dashPaint.setColor(outer.strokeColor);
        dashPaint.setStrokeCap(Paint.Cap.BUTT);
        float dash = 4f * outer.density;
        // Dashes and gaps are both 4 dp long.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{dash, dash}, 0.0f));
        this.dashPaint = dashPaint;
        // The view is hidden from accessibility and drawn in a hardware layer.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Paints four concentric circles whose radii (24, 14, 6.5 and 2.6 dp) are all multiplied by
     * alpha, which acts as a size scale; alpha 0 or below draws nothing. The two outer rings keep
     * baseColor's RGB at 12% and 28% opacity (alpha bytes 31 and 71), the third uses baseColor
     * itself and the centre is opaque white (-1).
     */
    public final void drawGlow(Canvas canvas, float centerX, float centerY, int baseColor, float alpha) {
        MotionOverlayView overlay = this.overlay;
        float density = overlay.density;
        if (alpha <= 0.0f) return;
        int haloAlpha = (MathKt.roundToInt(0.12f * 255) << 24) | (baseColor & 16777215);
        Paint mainPaint = this.fillPaint;
        mainPaint.setColor(haloAlpha);
        canvas.drawCircle(centerX, centerY, 24.0f * density * alpha, mainPaint);
        int midAlpha = (MathKt.roundToInt(0.28f * 255) << 24) | (baseColor & 16777215);
        mainPaint.setColor(midAlpha);
        canvas.drawCircle(centerX, centerY, 14.0f * density * alpha, mainPaint);
        mainPaint.setColor(baseColor);
        canvas.drawCircle(centerX, centerY, 6.5f * density * alpha, mainPaint);
        mainPaint.setColor(-1);
        canvas.drawCircle(centerX, centerY, 2.6f * density * alpha, mainPaint);
    }

    @Override public void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        MotionOverlayView overlay = this.overlay;
        // The whole frame is computed from one uptime sample, so grid, arc and markers stay
        // consistent with each other.
        MapFrame mapFrame = overlay.motion.interpolate(SystemClock.uptimeMillis());
        double progress = mapFrame.arcProgress;
        MapSpot camera = mapFrame.camera;
        BitField grid = overlay.landGrid;
        float density = overlay.density;
        if (grid != null) {
            int columns = grid.width;
            int rows = grid.height;
            // grid.centerY serves as the longitude of column 0's west edge and grid.radius as the
            // cell size in degrees. grid.centerX is used below as the latitude of row 0's top
            // edge.
            double originLon = grid.centerY;
            double cellSize = grid.radius;
            if (getWidth() > 0 && getHeight() > 0) {
                double scale = density;
                // At density 1 a degree of longitude is 10 px; at density 2 it is 20 px.
                double pxPerDegree = 10.0 * scale;
                float margin = 2 * density;
                double camLat = camera.lat;
                double camLon = camera.lon;
                // Latitudes are clamped to ±80° because the Mercator y grows without bound toward
                // the poles.
                double camLatRad = Math.toRadians(RangesKt.coerceIn(camLat, -80.0d, 80.0d));
                double two = 2;
                // Mercator y of the camera latitude
                double camMercator = Math.log(Math.tan(camLatRad / two + 0.7853981633974483)) * 572.9577951308232;
                // The camera longitude sits at x = overlay.cameraX(), so the left edge lies that many px
                // west of it.
                double leftLon = camLon - overlay.cameraX() / pxPerDegree;
                // Example: width 1080, cameraX 540 and pxPerDegree 20 give 27° on each side of
                // camLon.
                double rightLon = (getWidth() - overlay.cameraX()) / pxPerDegree + camLon;
                // firstColumn starts one cell west of the left edge, and three extra columns cover
                // partial cells at both ends. With 1° cells the 54° span above gives 57 columns
                // and needs 114 floats.
                int firstColumn = (int) Math.floor((leftLon - originLon) / cellSize) - 1;
                int visibleColumns = (int) Math.ceil((rightLon - leftLon) / cellSize) + 3;
                int needed = visibleColumns * 2;
                if (this.pointBuffer.length < needed) this.pointBuffer = new float[needed];
                // A NaN fade bound becomes Float.MAX_VALUE, so no row reaches it and rows are not
                // dimmed.
                float fadeStart = Float.isNaN(overlay.fadeStartY) ? Float.MAX_VALUE : overlay.fadeStartY;
                float fadeEnd = Float.isNaN(overlay.fadeEndY) ? Float.MAX_VALUE : overlay.fadeEndY;
                for (int row = 0; row < rows; row++) {
                    double lat = grid.centerX - (row + 0.5d) * cellSize;
                    // Rows beyond ±80° are skipped rather than drawn at the clamped edge.
                    if (!(lat > 80.0d) && !(lat < -80.0d)) {
                        // When cameraY is NaN, the camera latitude sits at 45% of the view
                        // height.
                        float py = (Float.isNaN(overlay.cameraY) ? overlay.getHeight() * 0.45f : overlay.cameraY)
                                - (float) ((Math.log(Math.tan(Math.toRadians(RangesKt.coerceIn(lat, -80.0d, 80.0d)) / two
                                + 0.7853981633974483)) * 572.9577951308232 - camMercator) * scale);
                        float minEdge = -margin;
                        // Rows more than margin (2 dp) outside the view are skipped.
                        if (!(py < minEdge) && !(py > getHeight() + margin)) {
                            int count = 0;
                            for (int n = 0; n < visibleColumns; n++) {
                                // floorMod wraps column indices around the globe, so a negative
                                // firstColumn, or one past the last column, maps back into the
                                // grid.
                                int column = Math.floorMod(firstColumn + n, columns);
                                if (column >= 0 && column < columns && row >= 0 && row < rows) {
                                    // One bit per cell, row by row
                                    int index = row * columns + column;
                                    // Bits are read least significant first: index 13 is bit 5 of
                                    // byte 1.
                                    if ((grid.bits[index >>> 3] >>> (index & 7) & 1) == 1) {
                                        float centerX = overlay.cameraX();
                                        // The cell's longitude offset from the camera is brought
                                        // into [-180°, 180°), so each cell is drawn at its nearest
                                        // copy. A cell centred at 170° with camLon -170° gives
                                        // (170 + 170 + 180) % 360 = 160, that is -20°, so it is
                                        // drawn 20° west of the camera.
                                        double deg = ((column + 0.5d) * cellSize + originLon - camLon + 180.0d) % 360.0d;
                                        if (deg < 0.0d) deg += 360.0d;
                                        float pxX = centerX + (float) ((deg - 180.0d) * pxPerDegree);
                                        if (!(pxX < minEdge) && !(pxX > getWidth() + margin)) {
                                            float[] buf = this.pointBuffer;
                                            buf[count++] = pxX; buf[count++] = py;
                                        }
                                    }
                                }
                            }
                            if (count != 0) {
                                // glowAlpha scales the dot opacity of every row; 255 × glowAlpha
                                // is the brightest a row can be.
                                double maxAlpha = 255 * overlay.glowAlpha;
                                // Example: fadeStart 1000, fadeEnd 1200 and py 1100 give 1 − 100 ×
                                // 0.85 / 200 = 0.575 of maxAlpha. Past fadeEnd, or whenever
                                // fadeEnd is not above fadeStart, rows past fadeStart get 0.15.
                                double y = py;
                                double dimStart = fadeStart;
                                double dimEnd = fadeEnd;
                                // Rows past the fade start dim down to 15%
                                double alphaFrac = (y <= dimStart ? 1.0d
                                        : !(y >= dimEnd) && !(dimEnd <= dimStart) ? 1.0d - (y - dimStart) * 0.85d / (dimEnd - dimStart) : 0.15d)
                                        * maxAlpha;
                                // curveWeight sets how strongly the row takes the horizontal fade.
                                // It is 0 with no pivot, 1 for rows at least one pxPerDegree above
                                // pivot and 0 for rows that far below. Between those it changes
                                // linearly, so a row exactly at pivot gets 0.5.
                                double curveWeight;
                                if (Float.isNaN(overlay.pivot)) curveWeight = 0.0d;
                                else {
                                    double pivot = overlay.pivot;
                                    if (y <= pivot - pxPerDegree) curveWeight = 1.0d;
                                    else {
                                        double far = pivot + pxPerDegree;
                                        curveWeight = y >= far ? 0.0d : (far - y) / (two * pxPerDegree);
                                    }
                                }
                                Paint paint = this.strokePaint;
                                // With no horizontal fade the whole row is drawn in one call at
                                // one alpha; otherwise its dots are binned by brightness first.
                                if (!(curveWeight <= 0.0d)) {
                                    int[] counts = this.binCounts;
                                    Arrays.fill(counts, 0, counts.length, 0);
                                    float[][] bins = this.binBuffers;
                                    for (int m = 0; m < count; m += 2) {
                                        double x = this.pointBuffer[m];
                                        double viewW = getWidth();
                                        double frac;
                                        // The horizontal fraction is 0.15 up to 35% of the width,
                                        // 1 from 62%, and linear between; a zero width gives 1.
                                        if (!(viewW <= 0.0d)) {
                                            double left = 0.35d * viewW;
                                            double right = viewW * 0.62d;
                                            if (x <= left) frac = 0.15d;
                                            else if (!(x >= right)) frac = (x - left) * 0.85d / (right - left) + 0.15d;
                                            else frac = 1.0d;
                                        } else frac = 1.0d;
                                        // Points are grouped by brightness so each group is drawn with one alpha
                                        int bucket = RangesKt.coerceAtMost((int) (12 * (1.0d - (1.0d - frac) * curveWeight)), 12);
                                        // bucket = floor(12 × (1 − (1 − frac) × curveWeight)):
                                        // weight 0 always gives 12, while weight 1 and frac 0.15
                                        // give floor(1.8) = 1. A full bucket doubles its array
                                        // before the pair is added.
                                        if (bins[bucket].length < counts[bucket] + 2) {
                                            float[] grown = Arrays.copyOf(bins[bucket], bins[bucket].length * 2);
                                            Intrinsics.checkNotNullExpressionValue(grown, "copyOf(...)");
                                            bins[bucket] = grown;
                                        }
                                        float[] bin = bins[bucket];
                                        int start = counts[bucket];
                                        // Each dot advances its bucket's count by two floats.
                                        counts[bucket] = start + 1;
                                        bin[start] = this.pointBuffer[m];
                                        counts[bucket] = start + 2;
                                        bin[start + 1] = this.pointBuffer[m + 1];
                                    }
                                    for (int b = 0; b < 13; b++) {
                                        if (counts[b] != 0) {
                                            // Bucket b is drawn at b/12 of the row alpha, capped
                                            // at 255, so bucket 12 matches an unfaded row and
                                            // bucket 0 is invisible.
                                            paint.setAlpha(RangesKt.coerceAtMost((int) (b * alphaFrac / 12), 255));
                                            canvas.drawPoints(bins[b], 0, counts[b], paint);
                                        }
                                    }
                                } else {
                                    // The cap keeps the alpha within a byte when glowAlpha exceeds
                                    // 1.
                                    paint.setAlpha(RangesKt.coerceAtMost((int) alphaFrac, 255));
                                    canvas.drawPoints(this.pointBuffer, 0, count, paint);
                                }
                            }
                        }
                    }
                }
            }
        }
        MapSpot arcFrom = mapFrame.arcFrom;
        MapSpot arcTo = mapFrame.arcTo;
        // The arc is drawn only once it has started growing. Progress 1 or more draws the whole
        // path; otherwise getSegment copies the first progress share of its length, so 0.5 draws
        // the first half.
        if (arcFrom != null && arcTo != null && progress > 0.0) {
            Path path = this.linePath;
            MotionOverlayView.drawArc(overlay, path, arcFrom, arcTo, camera);
            Paint dashPaint = this.dashPaint;
            if (progress >= 1.0) canvas.drawPath(path, dashPaint);
            else {
                PathMeasure pathMeasure = this.pathMeasure;
                pathMeasure.setPath(path, false);
                Path segment = this.segmentPath;
                // segmentPath must be reset because getSegment adds to the destination path
                // instead of replacing it.
                segment.reset();
                pathMeasure.getSegment(0.0f, pathMeasure.getLength() * ((float) progress), segment, true);
                canvas.drawPath(segment, dashPaint);
            }
        }
        MapSpot dim = mapFrame.dim;
        // The dim spot is a plain 3.5 dp dot in fillColor; the amber and green spots get glows
        // sized by amberScale and greenScale.
        if (dim != null) {
            int fillColor = overlay.fillColor;
            Paint fillPaint = this.fillPaint;
            fillPaint.setColor(fillColor);
            float x = overlay.xOf(dim, camera);
            float y = overlay.yOf(dim, camera);
            canvas.drawCircle(x, y, 3.5f * density, fillPaint);
        }
        MapSpot amber = mapFrame.amber;
        if (amber != null) {
            drawGlow(canvas, overlay.xOf(amber, camera), overlay.yOf(amber, camera),
                    overlay.accentColor, (float) mapFrame.amberScale);
        }
        MapSpot green = mapFrame.green;
        if (green != null) {
            drawGlow(canvas, overlay.xOf(green, camera), overlay.yOf(green, camera),
                    overlay.backgroundColor, (float) mapFrame.greenScale);
        }
        // While the frame is moving the view keeps requesting frames. Once it settles it stops and
        // invalidates overlay.groundLayer instead.
        if (mapFrame.moving) postInvalidateOnAnimation();
        else overlay.groundLayer.invalidate();
    }

    /**
     * Grid placement depends on width and height, so a size change forces a redraw.
     */
    @Override public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        invalidate();
    }
}
