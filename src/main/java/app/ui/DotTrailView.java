/*
 * Overlays the connection arc with moving dots while the connection shows traffic. Each onDraw
 * samples the owning MotionOverlayView's motion state at the current uptime and rebuilds the arc
 * path through MotionOverlayView.drawArc. It then places dots along that path by distance using
 * PathMeasure. Dots are drawn only while the view is visible, animators are enabled, traffic is
 * on, both arc ends exist and the arc has fully grown. In that case the view schedules its own
 * next frame, so the loop stops as soon as any condition fails.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.SystemClock;
import android.view.View;

import com.talvenia.app.MainActivity;

import kotlin.ranges.RangesKt;
import kotlin.Pair;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import kotlin.math.MathKt;

/** Draws dots travelling along the connection arc. */
public final class DotTrailView extends View {
    public final MotionOverlayView style;
    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path trailPath = new Path();
    public final PathMeasure trailMeasure = new PathMeasure();
    public final float[] posBuffer = new float[2];
    public boolean visible;

    public DotTrailView(MotionOverlayView outer, MainActivity mainActivity) {
        super(mainActivity);
        this.style = outer;
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override public void onDraw(Canvas canvas) {
        MotionOverlayView style = this.style;
        float density = style.density;
        int color = style.backgroundColor;
        HashingState motionState = style.motion;
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        // visible comes from onVisibilityAggregated, so a hidden view neither draws nor keeps
        // requesting frames.
        if (!this.visible) return; WeakHashMap pendingTexts = Animations.pendingTexts;
        // areAnimatorsEnabled is false when the animation duration scale is zero, and the trail is
        // then left out entirely.
        if (!ValueAnimator.areAnimatorsEnabled()) return;
        long now = SystemClock.uptimeMillis();
        MapFrame interpolated = motionState.interpolate(now);
        MapSpot arcFrom = interpolated.arcFrom;
        MapSpot arcTo = interpolated.arcTo;
        // Dots appear only after the arc has fully drawn in (arcProgress 1 or more), so they never
        // run ahead of a half-drawn line.
        if (interpolated.traffic && arcFrom != null && arcTo != null && !(interpolated.arcProgress < 1.0)) {
            MapSpot camera = interpolated.camera;
            Path path = this.trailPath;
            MotionOverlayView.drawArc(style, path, arcFrom, arcTo, camera);
            PathMeasure pathMeasure = this.trailMeasure;
            pathMeasure.setPath(path, false);
            float length = pathMeasure.getLength();
            // elapsed counts from the value motionState.getLength() returns; a negative value
            // means no dot has started yet.
            long elapsed = now - motionState.getLength();
            List list;
            if (elapsed < 0L) list = EmptyList.INSTANCE;
            else {
                // A new dot starts every 900 ms and needs 2600 ms for the whole arc
                long newest = elapsed / 900L;
                ArrayList dots = new ArrayList<>(3);
                list = dots;
                // Since 2600 / 900 is under 3, at most the three newest dots can still be on the
                // arc, so older k are not visited. Example: elapsed 2000 gives newest 2, and k 0,
                // 1, 2 give t 0.77, 0.42 and 0.08.
                for (long k = Math.max(0L, newest - 2L); k <= newest; k += 1L) {
                    double t = (double) (elapsed - k * 900L) / 2600L;
                    if (0.0 <= t && t <= 1.0) {
                        Double position = t;
                        // Fade rises over the first 15% of the trip and falls over the last 15%: t
                        // 0.08 gives 0.08 / 0.15 ≈ 0.51, while t 0.42 gives 1.
                        Double fade = RangesKt.coerceIn(Math.min(1.0, Math.min(t / 0.15, (1 - t) / 0.15)), 0.0, 1.0);
                        dots.add(new Pair(position, fade));
                    }
                }
            }
            for (Pair pair : (List<Pair>) list) {
                double position = ((Number) pair.getFirst()).doubleValue();
                double fade = ((Number) pair.getSecond()).doubleValue();
                float[] pos = this.posBuffer;
                // getPosTan turns the fraction into a distance along the arc and writes x, y into
                // posBuffer; a false return skips the dot.
                if (pathMeasure.getPosTan((float) position * length, pos, null)) {
                    float full = 255;
                    // Both circles keep the colour's RGB (mask 0xFFFFFF) and replace its alpha:
                    // the 5.5 dp halo uses 28% of fade and the 2.5 dp core the full fade, so fade
                    // 1 gives alphas 71 and 255.
                    int halo = MathKt.roundToInt((float) (0.28 * fade) * full) << 24 | color & 16777215;
                    Paint paint = this.dotPaint;
                    paint.setColor(halo);
                    canvas.drawCircle(pos[0], pos[1], 5.5f * density, paint);
                    paint.setColor(MathKt.roundToInt((float) fade * full) << 24 | color & 16777215);
                    canvas.drawCircle(pos[0], pos[1], 2.5f * density, paint);
                }
            }
            // Frames are requested only inside this branch, so the animation loop ends when
            // traffic or the arc goes away.
            postInvalidateOnAnimation();
        }
    }

    /**
     * On becoming visible the view invalidates, which restarts the self-scheduling draw loop that
     * onDraw stopped while hidden.
     */
    @Override public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        this.visible = isVisible;
        if (isVisible) invalidate();
    }
}
