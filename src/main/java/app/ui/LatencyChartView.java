/*
 * Draws a vertical bar chart with one bar per entry, whose height is start plus end time measured
 * against an axis maximum fixed at construction. The constructor builds the paints from the
 * current theme, picks that rounded maximum and measures the two axis labels to reserve a left
 * gutter of labelWidth. onDraw then divides the rest of the width into equal slots. onTouchEvent
 * turns a down and up within touch slop into a selectedIndex and invalidates, and onDraw reads it
 * to dim the other bars and draw a details card. The slot maths in onDraw and onTouchEvent must
 * stay in step.
 */
package app.ui;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.talvenia.app.MainActivity;

import kotlin.Triple;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class LatencyChartView extends View {
    public final ArrayList entries;
    public final BridgeFunction labelFormatter;
    public final Triple labelSet;
    public final ViewFactory uiMetrics;
    public final Theme theme;
    public final Paint axisLabelPaint;
    public final Paint subtitlePaint;
    public final Paint titlePaint;
    public final Paint valuePaint;
    public final Paint barFillPaint;
    public final Paint tickPaint;
    public final Paint guidePaint;
    public final Paint shadowPaint;
    public final Paint outlinePaint;
    /**
     * Axis top chosen in the constructor. It is at least 1 and at least the largest entry total,
     * so bars fit between topY and baseY.
     */
    public final long maxValue;
    /**
     * Left gutter: the wider axis label plus 10dp, since labels are drawn right-aligned 8dp left
     * of the plot.
     */
    public final float labelWidth;
    public final String[] axisLabels;
    /**
     * -1 means nothing is selected; otherwise it is an index into entries, changed only by
     * onTouchEvent.
     */
    public int selectedIndex;
    public float touchDownX;
    public float touchDownY;
    public final int touchSlop;
    /**
     * Bounds of the details card as last drawn, reused to avoid allocating during onDraw.
     */
    public final RectF hitRect;
    public final Path barPath;
    /**
     * Eight x/y corner radii for Path.addRoundRect, filled on each draw.
     */
    public final float[] cornerRadii;

    public LatencyChartView(MainActivity activity, ArrayList entries, BridgeFunction labelFormatter, Triple labelSet) {
        super(activity);
        this.entries = entries;
        this.labelFormatter = labelFormatter;
        this.labelSet = labelSet;
        this.uiMetrics = new ViewFactory(activity);
        theme = VpnUtils.currentTheme;
        // This paint is shared by bars, stubs and legend dots, so each
        // use sets its own color first.
        barFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint guide = new Paint();
        float full = 255;
        // Keeps the track color's RGB and replaces its alpha with 70% of 255, rounded.
        guide.setColor((VpnUtils.currentTheme.trackColor & 0xFFFFFF) | (MathKt.roundToInt(0.7f * full) << 24));
        float density = uiMetrics.density;
        float strokePx = 1.0f * density;
        guide.setStrokeWidth(strokePx);
        guidePaint = guide;
        Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        Theme current = VpnUtils.currentTheme;
        // Accent RGB with alpha at 45% under the dark theme and 30% otherwise.
        shadow.setColor((MathKt.roundToInt((current == VpnUtils.darkTheme ? 0.45f : 0.3f) * full) << 24) | (0xFFFFFF & current.accent));
        // BlurMaskFilter is applied only on P and later, and onDraw draws the shadow only under
        // the same check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            shadow.setMaskFilter(new BlurMaskFilter(8.0f * density, BlurMaskFilter.Blur.NORMAL));
        }
        shadowPaint = shadow;
        Paint axisLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisLabel.setColor(VpnUtils.currentTheme.mutedText);
        axisLabel.setTextSize(spToPx(11.0f));
        axisLabel.setTypeface(uiMetrics.getTypeface(400));
        axisLabel.setFontFeatureSettings("tnum");
        axisLabelPaint = axisLabel;
        Paint tick = new Paint(Paint.ANTI_ALIAS_FLAG);
        tick.setColor(VpnUtils.currentTheme.trackColor);
        tickPaint = tick;
        Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
        outline.setColor(VpnUtils.currentTheme.border);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(strokePx);
        outlinePaint = outline;
        Paint title = new Paint(Paint.ANTI_ALIAS_FLAG);
        title.setColor(VpnUtils.currentTheme.textPrimary);
        title.setTextSize(spToPx(12.0f));
        title.setTypeface(uiMetrics.getTypeface(600));
        titlePaint = title;
        Paint subtitle = new Paint(Paint.ANTI_ALIAS_FLAG);
        subtitle.setColor(VpnUtils.currentTheme.textSecondary);
        subtitle.setTextSize(spToPx(12.0f));
        subtitle.setTypeface(uiMetrics.getTypeface(400));
        subtitlePaint = subtitle;
        Paint value = new Paint(Paint.ANTI_ALIAS_FLAG);
        value.setColor(VpnUtils.currentTheme.textPrimary);
        value.setTextSize(spToPx(12.0f));
        value.setTypeface(uiMetrics.getTypeface(500));
        value.setFontFeatureSettings("tnum");
        value.setTextAlign(Paint.Align.RIGHT);
        valuePaint = value;
        hitRect = new RectF();
        barPath = new Path();
        cornerRadii = new float[8];
        // Used by onTouchEvent to tell a tap from a drag.
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        selectedIndex = -1;

        // Finds the largest start+end total. When entries is empty it stays null, which gives 0
        // below.
        Iterator iterator = entries.iterator();
        Long largest = null;
        if (iterator.hasNext()) {
            LabelItem first = (LabelItem) iterator.next();
            largest = first.startMillis + first.endMillis;
            while (iterator.hasNext()) {
                LabelItem item = (LabelItem) iterator.next();
                Long total = item.startMillis + item.endMillis;
                if (((Comparable) largest).compareTo(total) < 0) {
                    largest = total;
                }
            }
        }
        long largestTotal = largest != null ? largest.longValue() : 0L;
        long magnitude = 1L;
        // Clamped to at least 1, so an empty or all-zero chart still gets a positive axis and
        // onDraw never divides by zero.
        long maxRaw = Math.max(largestTotal, 1L);
        long scaled;
        // magnitude ends as the largest power of ten not above maxRaw
        while (true) {
            scaled = magnitude * 10;
            if (scaled > maxRaw) {
                break;
            }
            magnitude = scaled;
        }
        // Takes the first step times magnitude/10 that reaches maxRaw. For example, with maxRaw
        // 237 the magnitude is 100 and the candidates are 100, 150, 200, 250, so maxValue is 250.
        // The last step gives 10 times magnitude, which is always above maxRaw, so the loop always
        // assigns.
        long[] steps = new long[]{10, 15, 20, 25, 30, 40, 50, 60, 80, 100};
        for (int i = 0; i < steps.length; i++) {
            long candidate = steps[i] * magnitude / 10;
            if (candidate >= maxRaw) {
                scaled = candidate;
                break;
            }
        }
        maxValue = scaled;

        // Labels for the top guide line and the midline. The formatter must return non-null
        // strings.
        Object topFormatted = this.labelFormatter.format(Long.valueOf(maxValue));
        Intrinsics.checkNotNullExpressionValue(topFormatted, "invoke(...)");
        String topLabel = (String) topFormatted;
        Object halfFormatted = this.labelFormatter.format(Long.valueOf(maxValue / 2));
        Intrinsics.checkNotNullExpressionValue(halfFormatted, "invoke(...)");
        axisLabels = new String[]{topLabel, (String) halfFormatted};

        float widest = Math.max(axisLabelPaint.measureText(axisLabels[0]), axisLabelPaint.measureText(axisLabels[1]));
        labelWidth = 10.0f * uiMetrics.density + widest;
    }

    public final float spToPx(float sp) {
        // In sp, so the result follows the user's font scale.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getContext().getResources().getDisplayMetrics());
    }

    public final int getSelected() {
        return selectedIndex;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        ArrayList entries = this.entries;
        // Returning here also keeps slotWidth below from dividing by zero.
        if (entries.isEmpty()) {
            return;
        }
        float density = uiMetrics.density;
        float topY = density * 8.0f;
        // Leaves 38dp under the baseline for the label and subtitle lines drawn at 20dp and 5dp
        // above the bottom.
        float baseY = getHeight() - 38.0f * density;
        float plotWidth = getWidth() - labelWidth;
        // Half the text's visual height, added to a y value to centre a label vertically on that
        // line.
        float textHalf = -(axisLabelPaint.descent() + axisLabelPaint.ascent()) / 2.0f;
        axisLabelPaint.setTextAlign(Paint.Align.RIGHT);
        axisLabelPaint.setColor(theme.mutedText);
        float midY = (topY + baseY) / 2.0f;
        canvas.drawLine(labelWidth, topY, getWidth(), topY, guidePaint);
        canvas.drawText(axisLabels[0], labelWidth - 8.0f * density, topY + textHalf, axisLabelPaint);
        canvas.drawLine(labelWidth, midY, getWidth(), midY, guidePaint);
        canvas.drawText(axisLabels[1], labelWidth - 8.0f * density, midY + textHalf, axisLabelPaint);
        canvas.drawLine(labelWidth, baseY, getWidth(), baseY, guidePaint);
        // The bar is 55% of its slot, capped at 22dp, and the corner radius is capped at half the
        // bar. With a 30px slot and density 2, halfBar is min(44, 16.5)/2 = 8.25 and radius is
        // min(10, 8.25) = 8.25.
        float slotWidth = plotWidth / entries.size();
        float halfBar = Math.min(22.0f * density, 0.55f * slotWidth) / 2.0f;
        float radius = Math.min(5.0f * density, halfBar);
        // only the top corners of a bar are rounded
        for (int i = 0; i < 4; i++) {
            cornerRadii[i] = radius;
            cornerRadii[i + 4] = 0.0f;
        }
        axisLabelPaint.setTextAlign(Paint.Align.CENTER);
        Iterator iterator = entries.iterator();
        int nextIndex = 0;
        float peakTopY = baseY;
        while (iterator.hasNext()) {
            Object next = iterator.next();
            int index = nextIndex;
            nextIndex++;
            // Guards against the int index wrapping past Integer.MAX_VALUE.
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            LabelItem item = (LabelItem) next;
            float cx = (index + 0.5f) * slotWidth + labelWidth;
            float left = cx - halfBar;
            float right = cx + halfBar;
            String subtitle = item.url;
            long total = item.startMillis + item.endMillis;
            // While any bar is selected, every other bar is drawn dimmed.
            boolean dim = selectedIndex >= 0 && index != selectedIndex;
            // A zero total still draws a 2dp stub, so each slot stays visible.
            if (total <= 0L) {
                barFillPaint.setColor(dim ? theme.trackColor : theme.border);
                canvas.drawRoundRect(left, baseY - 2.0f * density, right, baseY, 1.0f * density, 1.0f * density, barFillPaint);
                if (index == selectedIndex) {
                    peakTopY = baseY - 2.0f * density;
                }
            } else {
                float totalValue = total;
                // A nonzero bar is at least 3dp tall. With a 200px plot, total 50 and maxValue
                // 250, the height is 40px.
                float h = Math.max(3.0f * density, (baseY - topY) * totalValue / maxValue);
                // The start part fills the bottom of the bar in proportion. With start 30, total
                // 100 and h 40, fillH is 12.
                float fillH = item.startMillis * h / totalValue;
                if (index == selectedIndex) {
                    peakTopY = baseY - h;
                }
                // Only the last bar gets a glow, and only when it is not dimmed.
                if (index == CollectionsKt.getLastIndex(entries) && !dim && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    canvas.drawRoundRect(left - 2.0f * density, baseY - h, 2.0f * density + right, baseY, radius, radius, shadowPaint);
                }
                barPath.reset();
                barPath.addRoundRect(left, baseY - h, right, baseY, cornerRadii, Path.Direction.CW);
                // Clipping to the rounded path lets the two plain rectangles below inherit the
                // rounded top corners; restore() removes the clip afterwards.
                canvas.save();
                canvas.clipPath(barPath);
                float fillTop = baseY - fillH;
                int accent = VpnUtils.currentTheme.accent;
                // Packs four per-channel results of interpolateChannelClamped on accent and white
                // (-1) at 0.22 into one ARGB int, used as the gradient's top color.
                int light = (VpnUtils.interpolateChannelClamped(accent, -1, 0.22f, 24) << 24) | (VpnUtils.interpolateChannelClamped(accent, -1, 0.22f, 16) << 16) | (VpnUtils.interpolateChannelClamped(accent, -1, 0.22f, 8) << 8) | VpnUtils.interpolateChannelClamped(accent, -1, 0.22f, 0);
                barFillPaint.setShader(new LinearGradient(0.0f, fillTop, 0.0f, baseY, light, VpnUtils.currentTheme.accent, Shader.TileMode.CLAMP));
                // Alpha 89 of 255 dims the start segment; setAlpha applies on top of the shader.
                barFillPaint.setAlpha(dim ? 89 : 255);
                canvas.drawRect(left, fillTop, right, baseY, barFillPaint);
                // The shader must be cleared, or it would override the solid color set next on
                // this shared paint.
                barFillPaint.setShader(null);
                // This end-segment color is also used for the second legend dot in the card.
                barFillPaint.setColor(dim ? (MathKt.roundToInt(0.35f * 255) << 24) | 0xA3B5FF : -6048257);
                canvas.drawRect(left, baseY - h, right, fillTop, barFillPaint);
                canvas.restore();
            }
            int selected = selectedIndex;
            // The bottom label is highlighted for the selected bar or, when nothing is selected,
            // for the last bar.
            axisLabelPaint.setColor((selected >= 0 ? index == selected : index == CollectionsKt.getLastIndex(entries)) ? theme.textSecondary : theme.mutedText);
            canvas.drawText(item.label, cx, getHeight() - 20.0f * density, axisLabelPaint);
            // The second line is drawn only for a non-empty url.
            if (subtitle.length() > 0) {
                canvas.drawText(subtitle, cx, getHeight() - 5.0f * density, axisLabelPaint);
            }
        }
        int selected = selectedIndex;
        if (selected < 0) {
            return;
        }
        // Details card: three rows, each holding a label from labelSet, a formatted value and an
        // optional dot color. The total row has no dot.
        LabelItem best = (LabelItem) entries.get(selected);
        float cx = (selectedIndex + 0.5f) * slotWidth + labelWidth;
        float hPad = 10.0f * density;
        float dotSize = 8.0f * density;
        float rowH = subtitlePaint.getFontSpacing();
        Triple labels = labelSet;
        String title = best.label;
        BridgeFunction formatter = this.labelFormatter;
        Object startText = formatter.format(Long.valueOf(best.startMillis));
        float gap = 6.0f * density;
        Triple firstRow = new Triple((String) labels.getFirst(), startText, Integer.valueOf(VpnUtils.currentTheme.accent));
        String secondLabel = (String) labels.getSecond();
        Object endText = formatter.format(Long.valueOf(best.endMillis));
        Triple secondRow = new Triple(secondLabel, endText, Integer.valueOf(-6048257));
        String thirdLabel = (String) labels.getThird();
        Object totalText = formatter.format(Long.valueOf(best.startMillis + best.endMillis));
        Triple thirdRow = new Triple(thirdLabel, totalText, null);
        List rows = ArraysKt.asList(new Triple[]{firstRow, secondRow, thirdRow});
        Iterator labelIt = rows.iterator();
        if (!labelIt.hasNext()) {
            throw new NoSuchElementException();
        }
        // Measures the widest row label and, below, the widest value, so the values line up
        // right-aligned at the card edge.
        float labelW = subtitlePaint.measureText((String) ((Triple) labelIt.next()).getFirst());
        while (labelIt.hasNext()) {
            labelW = Math.max(labelW, subtitlePaint.measureText((String) ((Triple) labelIt.next()).getFirst()));
        }
        Iterator valueIt = rows.iterator();
        if (!valueIt.hasNext()) {
            throw new NoSuchElementException();
        }
        float valueW = valuePaint.measureText((String) ((Triple) valueIt.next()).getSecond());
        while (valueIt.hasNext()) {
            valueW = Math.max(valueW, valuePaint.measureText((String) ((Triple) valueIt.next()).getSecond()));
        }
        float labelOffset = dotSize + gap;
        // The card is wide enough for the title, or for dot, gap, label, a 16dp gap and value,
        // whichever is wider, plus padding on both sides.
        float cardW = Math.max(titlePaint.measureText(title), 16.0f * density + (labelW + labelOffset) + valueW) + hPad * 2.0f;
        float titleGap = 4.0f * density;
        float cardTop = 2.0f * density;
        float cardH = rows.size() * rowH + (titlePaint.getFontSpacing() + hPad * 2.0f + titleGap);
        float minLeft = labelWidth;
        // When the card cannot fit to the right of the gutter, it may cover the gutter instead.
        if (!(getWidth() - cardW >= minLeft)) {
            minLeft = 0.0f;
        }
        // Centres the card over the bar, clamped within the view. Math.max keeps the upper bound
        // at or above minLeft when the card is wider than the space.
        float cardLeft = RangesKt.coerceIn(cx - cardW / 2.0f, minLeft, Math.max(minLeft, getWidth() - cardW));
        float cardBottom = cardH + cardTop;
        // the card would cover the selected bar, so place it beside the bar
        if (6.0f * density + cardBottom > peakTopY) {
            float beside = cx + halfBar + gap;
            cardLeft = RangesKt.coerceIn(beside + cardW <= getWidth() ? beside : cx - halfBar - gap - cardW, minLeft, Math.max(minLeft, getWidth() - cardW));
        }
        float cardRight = cardLeft + cardW;
        hitRect.set(cardLeft, cardTop, cardRight, cardBottom);
        float cornerRadius = 10.0f * density;
        canvas.drawRoundRect(hitRect, cornerRadius, cornerRadius, tickPaint);
        canvas.drawRoundRect(hitRect, cornerRadius, cornerRadius, outlinePaint);
        float titleBaseline = cardTop + hPad - titlePaint.ascent();
        float textX = cardLeft + hPad;
        canvas.drawText(title, textX, titleBaseline, titlePaint);
        float rowTop = titlePaint.descent() + titleGap + titleBaseline;
        for (Object entry : rows) {
            Triple row = (Triple) entry;
            String label = (String) row.getFirst();
            Object value = row.getSecond();
            Intrinsics.checkNotNullExpressionValue(value, "component2(...)");
            String valueText = (String) value;
            Integer color = (Integer) row.getThird();
            float baseline = rowTop + -subtitlePaint.ascent();
            if (color != null) {
                barFillPaint.setColor(color.intValue());
                float dotY = (subtitlePaint.descent() + subtitlePaint.ascent()) / 2.0f + baseline;
                float dotHalf = dotSize / 2.0f;
                // The dot's corner radius reuses cardTop, which is 2dp.
                canvas.drawRoundRect(textX, dotY - dotHalf, textX + dotSize, dotY + dotHalf, cardTop, cardTop, barFillPaint);
            }
            canvas.drawText(label, textX + labelOffset, baseline, subtitlePaint);
            canvas.drawText(valueText, cardRight - hPad, baseline, valuePaint);
            // Simplifies to baseline + rowH + ascent, so each next baseline lands exactly rowH
            // below the last.
            rowTop = rowH - (subtitlePaint.descent() - subtitlePaint.ascent()) + subtitlePaint.descent() + baseline;
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int target;
        Intrinsics.checkNotNullParameter(event, "event");
        int action = event.getActionMasked();
        // ACTION_DOWN is handled at the bottom by recording the start point.
        if (action != MotionEvent.ACTION_DOWN) {
            // Only an up event within touch slop of the down point counts as a tap. Moves and
            // cancels fall through and are just consumed.
            if (action == MotionEvent.ACTION_UP && Math.abs(event.getX() - touchDownX) <= touchSlop && Math.abs(event.getY() - touchDownY) <= touchSlop) {
                float touch = event.getX();
                float width = getWidth();
                ArrayList entries = this.entries;
                int total = entries.size();
                // Taps in the gutter, outside the width or on an empty or too-narrow view mean no
                // selection.
                if (total <= 0 || width <= labelWidth || touch < labelWidth || touch > width) {
                    target = -1;
                } else {
                    // Maps x to a slot. With width 400, labelWidth 40 and 6 entries, each slot is
                    // 60, so a touch at 190 gives (150/60) = 2. The clamp handles a touch exactly
                    // at the right edge.
                    float slotW = (width - labelWidth) / total;
                    target = RangesKt.coerceAtMost((int) ((touch - labelWidth) / slotW), total - 1);
                }
                // tapping the selected bar again clears the selection
                if (target == selectedIndex) {
                    target = -1;
                }
                int next = (target < 0 || target >= entries.size()) ? -1 : target;
                // Redraws only when the selection actually changes.
                if (next != selectedIndex) {
                    selectedIndex = next;
                    invalidate();
                }
                // Reports the tap as a click for accessibility services.
                super.performClick();
            }
            return true;
        }
        touchDownX = event.getX();
        touchDownY = event.getY();
        return true;
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }
}
