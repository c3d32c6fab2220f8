package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.talvenia.app.MainActivity;

/**
 * Dims the camera preview outside the scan window (frameRect, which ScanFrameLayoutListener sets) and
 * outlines the window.
 */
public final class ScannerOverlayView extends View {
    public final RectF frameRect = new RectF();
    public final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    public final float radius;

    public ScannerOverlayView(MainActivity activity) {
        super(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        this.radius = 16 * density;
        // Black at 60% alpha over the preview; the outline is white.
        dimPaint.setColor(0x99000000);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3 * density);
        framePaint.setColor(0xffffffff);
        // Decorative: screen readers skip it.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before the layout places the window, the whole preview is dimmed.
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (!frameRect.isEmpty()) {
            path.addRoundRect(frameRect, radius, radius, Path.Direction.CW);
        }
        canvas.drawPath(path, dimPaint);
        if (!frameRect.isEmpty()) {
            canvas.drawRoundRect(frameRect, radius, radius, framePaint);
        }
    }
}
