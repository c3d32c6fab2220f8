/*
 * Draws a fixed readout from the total and level passed at construction. The constructor derives
 * density-scaled sizes, the stroke paint and the number of dot rows. onMeasure reserves height for
 * those rows, and onDraw paints either a gradient capsule or the dot rows, filling the first level
 * dots and giving them a glow. Theme colours are read once in the constructor.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

import com.talvenia.app.MainActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

/** Progress readout: a rounded bar, or rows of up to ten dots when total is 1 to 20, with level of them filled. */
public final class SignalBarsView extends View {
    public final int total;
    public final int level;
    public final ViewFactory dims;
    public final boolean darkTheme = VpnUtils.currentTheme == VpnUtils.darkTheme;
    public final float barSize;
    public final float barGap;
    public final float padding;
    public final Paint fillPaint;
    public final Paint glowPaint;
    public final Paint strokePaint;
    public final int filledBars;

    public SignalBarsView(MainActivity activity, int total, int level) {
        super(activity);
        this.total = total;
        this.level = level;
        this.dims = new ViewFactory(activity);
        this.barSize = 14 * dims.density;
        this.barGap = 10 * dims.density;
        this.padding = 6 * dims.density;
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.5f * dims.density);
        // The stroke colour is the theme accent's RGB with an alpha of about 30% in the dark theme
        // and 24% in the light one.
        strokePaint.setColor((MathKt.roundToInt((darkTheme ? 0.3f : 0.24f) * 255) << 24) | (VpnUtils.currentTheme.accent & 0xffffff));
        this.strokePaint = strokePaint;
        // filledBars holds the number of dot rows at ten dots a row: a total of 13 gives 2, 20
        // gives 2, and 0 (total outside 1 to 20) selects the capsule.
        this.filledBars = (total <= 0 || total > 20) ? 0 : (total + 9) / 10;
        // Hides the view from accessibility services, so it has no spoken description of its own.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        int total = this.total;
        // A total of 0 or less draws nothing.
        if (total > 0) {
            int level = this.level;
            Paint stroke = this.strokePaint;
            Paint fill = this.fillPaint;
            int bars = this.filledBars;
            if (bars == 0) {
                float radius = getHeight() / 2.0f;
                canvas.drawRoundRect(0.0f, 0.0f, getWidth(), getHeight(), radius, radius, stroke);
                // A level outside 0 to total is clamped, so a level above total fills the whole
                // bar and a negative one leaves only the outline.
                float ratio = RangesKt.coerceIn((float) level / total, 0.0f, 1.0f);
                if (ratio > 0.0f) {
                    float ratioWidth = getWidth() * ratio;
                    Shader.TileMode clamp = Shader.TileMode.CLAMP;
                    fill.setShader(new LinearGradient(0.0f, 0.0f, ratioWidth, 0.0f, -11899905, -5719809, clamp));
                    // The filled width is at least the height, so a small ratio still draws a
                    // complete rounded cap instead of a sliver.
                    canvas.drawRoundRect(0.0f, 0.0f, Math.max(getHeight(), getWidth() * ratio), getHeight(), radius, radius, fill);
                    return;
                }
                return;
            }
            int flatIndex = 0;
            for (int bar = 0; bar < bars; bar++) {
                int remaining;
                if (total <= 0 || total > 20) {
                    remaining = 0;
                } else {
                    int fullCount = (total + 9) / 10;
                    // Dots in this row: 10 for every row except the last, which holds the rest;
                    // for a total of 13 the rows hold 10 and 3.
                    remaining = (bar < 0 || bar >= fullCount) ? 0 : bar < fullCount + (-1) ? 10 : total - (fullCount - 1) * 10;
                }
                float barLength = remaining;
                float singleSize = this.barSize;
                float y = (singleSize / 2.0f) + ((singleSize + this.barGap) * bar + this.padding);
                // Centres the row horizontally: the row is remaining dots wide plus remaining
                // minus one gaps, and the first centre sits half a dot in from the row's left
                // edge.
                float cursorX = (singleSize / 2.0f) + ((getWidth() - (((remaining - 1) * this.barGap) + (barLength * singleSize))) / 2.0f);
                for (int cell = 0; cell < remaining; cell++) {
                    // flatIndex counts dots across rows, so with a total of 13 and a level of 12
                    // the whole first row and two dots of the second are filled.
                    if (flatIndex >= 0 && flatIndex < Math.min(level, total)) {
                        float cellRadius = (singleSize / 2.0f) + this.padding;
                        // The glow reaches padding beyond the dot and fades from the
                        // theme-dependent alpha at 55% of its radius to transparent at its edge.
                        Shader glowShader = new RadialGradient(cursorX, y, cellRadius, new int[]{MathKt.roundToInt((darkTheme ? 0.45f : 0.3f) * 255) << 24 | ~0xb59400 & 0xffffff, MathKt.roundToInt(255 * 0.0f) << 24 | ~0xb59400 & 0xffffff}, new float[]{0.55f, 1.0f}, Shader.TileMode.CLAMP);
                        Paint glow = this.glowPaint;
                        glow.setShader(glowShader);
                        canvas.drawCircle(cursorX, y, (singleSize / 2.0f) + this.padding, glow);
                        fill.setShader(new LinearGradient(cursorX - (singleSize / 2.0f), y - (singleSize / 2.0f), (singleSize / 2.0f) + cursorX, (singleSize / 2.0f) + y, -11899905, -5719809, Shader.TileMode.CLAMP));
                        canvas.drawCircle(cursorX, y, singleSize / 2.0f, fill);
                    } else {
                        // Unfilled dots are outlines; shrinking the radius by half the stroke
                        // width keeps the stroke within the dot's size.
                        canvas.drawCircle(cursorX, y, (singleSize / 2.0f) - (stroke.getStrokeWidth() / 2.0f), stroke);
                    }
                    cursorX += this.barGap + singleSize;
                    flatIndex++;
                }
            }
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The desired height is 8 dp for the capsule, or rows times dot size plus the gaps and
        // padding above and below for dots; for example, 2 rows at density 1 give 50 px. The width
        // is taken straight from the spec.
        int minWidth = this.filledBars == 0
                ? dims.dp(8)
                : (int) (((this.filledBars - 1) * this.barGap) + ((this.filledBars * this.barSize) + (this.padding * 2)));
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(minWidth, heightMeasureSpec));
    }
}
