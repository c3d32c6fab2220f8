/*
 * Draws a stacked bar chart with one bar per DayEntry, splitting each day's total into ads,
 * trackers and malicious segments. The constructor fixes the paints from VpnUtils.currentTheme,
 * finds the largest daily total, rounds it up to a step value that becomes the axis top, and
 * reserves room on the left for that formatted value. onDraw lays out three grid lines and the
 * bars, clipped to rounded tops, with day labels below. When a bar is selected it also draws a
 * tooltip box with the day's title and three coloured rows. onTouchEvent turns taps into a slot
 * index and toggles selectedIndex, which is the only state it shares with onDraw, then calls
 * invalidate.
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

import kotlin.Pair;
import kotlin.Triple;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class TrafficChartView extends View {
    public final Paint barPaint;
    /**
     * The x where the plot area starts: 10dp plus the width of the axis top label. Both drawing
     * and hit testing measure from here.
     */
    public final float chartLeft;
    /**
     * The position of the last ACTION_DOWN, compared on ACTION_UP to tell a tap from a drag.
     */
    public float downX;
    public float downY;
    public final ArrayList entries;
    public final ViewFactory metrics;
    public final BridgeFunction labelFormatter;
    public final Theme theme;
    public final float[] cornerRadii;
    public final Path clipPath;
    /**
     * The index of the selected bar, or -1 when none is selected. It is written only by
     * onTouchEvent.
     */
    public int selectedIndex;
    public final int touchSlop;
    public final Paint gridPaint;
    public final int primaryColor;
    public final Paint axisTextPaint;
    public final Paint shadowPaint;
    /**
     * The value drawn at the top grid line. Bar heights are scaled against it.
     */
    public final long axisMax;
    public final SummaryMapper dayLabels;
    public final RectF tooltipRect;
    public final Paint tooltipTitlePaint;
    public final Paint tooltipTextPaint;
    public final String maxLabel;
    public final Paint tooltipBackgroundPaint;
    public final Paint tooltipBorderPaint;
    public static final int NO_SELECTION = 0;

    public TrafficChartView(MainActivity context, ArrayList entries, BridgeFunction labelFormatter, SummaryMapper dayLabels) {
        super(context);
        this.entries = entries;
        this.labelFormatter = labelFormatter;
        this.dayLabels = dayLabels;
        Theme darkTheme = VpnUtils.darkTheme;
        // Only an identity check against darkTheme is made; any other current theme gets the
        // second colour.
        this.primaryColor = VpnUtils.currentTheme == darkTheme ? -13057056 : -15751735;
        this.metrics = new ViewFactory(context);
        this.theme = VpnUtils.currentTheme;
        this.barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.gridPaint = new Paint();
        int mutedColor = VpnUtils.currentTheme.trackColor;
        float opaque = 255;
        // The track colour's RGB is kept and its alpha is replaced with round(0.7 * 255) = 179.
        this.gridPaint.setColor(mutedColor & 0xffffff | MathKt.roundToInt(0.7f * opaque) << 24);
        float density = this.metrics.density;
        float strokeWidth = 1.0f * density;
        this.gridPaint.setStrokeWidth(strokeWidth);
        this.shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Theme current = VpnUtils.currentTheme;
        int accentColor = current.accent;
        // The shadow alpha is round(0.45 * 255) = 115 in the dark theme and round(0.3 * 255) = 77
        // otherwise, over the accent RGB.
        this.shadowPaint.setColor(MathKt.roundToInt((current == darkTheme ? 0.45f : 0.3f) * opaque) << 24 | accentColor & 0xffffff);
        // The blur is added only on API 28 and up. onDraw also draws the shadow only on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.shadowPaint.setMaskFilter(new BlurMaskFilter(8.0f * density, BlurMaskFilter.Blur.NORMAL));
        }
        this.axisTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.axisTextPaint.setColor(VpnUtils.currentTheme.textSecondary);
        // In sp, so the text follows the user's font scale.
        this.axisTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11.0f, this.getContext().getResources().getDisplayMetrics()));
        this.axisTextPaint.setTypeface(this.metrics.getTypeface(400));
        // Tabular figures give every digit the same width, so numbers line up.
        this.axisTextPaint.setFontFeatureSettings("tnum");
        this.tooltipBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.tooltipBackgroundPaint.setColor(VpnUtils.currentTheme.surface);
        this.tooltipBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.tooltipBorderPaint.setColor(VpnUtils.currentTheme.border);
        this.tooltipBorderPaint.setStyle(Paint.Style.STROKE);
        this.tooltipBorderPaint.setStrokeWidth(strokeWidth);
        this.tooltipTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.tooltipTitlePaint.setColor(VpnUtils.currentTheme.textPrimary);
        this.tooltipTitlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12.0f, this.getContext().getResources().getDisplayMetrics()));
        this.tooltipTitlePaint.setTypeface(this.metrics.getTypeface(600));
        this.tooltipTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.tooltipTextPaint.setColor(VpnUtils.currentTheme.textPrimary);
        this.tooltipTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12.0f, this.getContext().getResources().getDisplayMetrics()));
        this.tooltipTextPaint.setTypeface(this.metrics.getTypeface(400));
        this.tooltipTextPaint.setFontFeatureSettings("tnum");
        this.tooltipRect = new RectF();
        this.clipPath = new Path();
        this.cornerRadii = new float[8];
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.selectedIndex = -1;
        // The largest daily total. It stays null for an empty list, so the peak then falls back to
        // 0.
        Iterator iterator = entries.iterator();
        Long largest;
        if (!iterator.hasNext()) {
            largest = null;
        } else {
            DayEntry first = (DayEntry) iterator.next();
            largest = first.ads + first.trackers + first.malicious;
            while (iterator.hasNext()) {
                DayEntry dayEntry = (DayEntry) iterator.next();
                Long total = dayEntry.ads + dayEntry.trackers + dayEntry.malicious;
                if (largest.compareTo(total) < 0) {
                    largest = total;
                }
            }
        }
        // The peak is at least 10, so an empty or nearly empty chart still gets a usable scale.
        long peak = Math.max(largest != null ? largest.longValue() : 0L, 10L);
        // round the peak up to the next 1-1.5-2-...-10 step of its decade
        long magnitude = 1L;
        long scaleMax;
        // magnitude ends as the largest power of ten not above the peak. For a peak of 37, 10 is
        // not above 37 so magnitude becomes 10, then 100 is above 37 and the loop stops.
        while (true) {
            scaleMax = magnitude * 10L;
            if (scaleMax > peak) {
                break;
            }
            magnitude = scaleMax;
        }
        // Because the last step equals magnitude*10, which is already above the peak, one
        // candidate always matches. For a peak of 37 the candidates are 10, 15, 20, 25, 30, 40, so
        // axisMax is 40. A peak of 100 gives magnitude 100 and axisMax 100.
        long[] steps = new long[]{10L, 15L, 20L, 25L, 30L, 40L, 50L, 60L, 80L, 100L};
        for (int i = 0; i < 10; i++) {
            long candidate = steps[i] * magnitude / 10L;
            if (candidate >= peak) {
                scaleMax = candidate;
                break;
            }
        }
        this.axisMax = scaleMax;
        // The formatter's result is cast to String. Its width decides chartLeft.
        this.maxLabel = (String) this.labelFormatter.format(this.axisMax);
        float labelWidth = this.axisTextPaint.measureText(this.maxLabel);
        this.chartLeft = 10.0f * this.metrics.density + labelWidth;
    }

    /**
     * Returns -1 while nothing is selected.
     */
    public final int getSelected() {
        return this.selectedIndex;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        ArrayList entries = this.entries;
        // An empty list draws nothing, not even the grid lines.
        if (entries.isEmpty()) {
            return;
        }
        float density = this.metrics.density;
        float top = 8.0f * density;
        // The bottom 38dp holds the day label row at height-20dp and the subtitle row at
        // height-5dp.
        float bottom = (float) this.getHeight() - 38.0f * density;
        float plotWidth = (float) this.getWidth() - this.chartLeft;
        Paint axisPaint = this.axisTextPaint;
        float ascent = axisPaint.ascent();
        // ascent is negative, so this is the ascent height minus the descent. Half of it added to
        // a y value centres the text vertically on that line.
        float textHeight = -(axisPaint.descent() + ascent);
        axisPaint.setTextAlign(Paint.Align.RIGHT);
        axisPaint.setColor(this.theme.textSecondary);
        canvas.drawLine(this.chartLeft, top, (float) this.getWidth(), top, this.gridPaint);
        // Only the top line is labelled, right-aligned 8dp left of the plot. The middle and bottom
        // lines carry no text.
        canvas.drawText(this.maxLabel, this.chartLeft - 8.0f * density, top + textHeight / 2, axisPaint);
        float middle = (top + bottom) / 2;
        canvas.drawLine(this.chartLeft, middle, (float) this.getWidth(), middle, this.gridPaint);
        canvas.drawLine(this.chartLeft, bottom, (float) this.getWidth(), bottom, this.gridPaint);
        float slotWidth = plotWidth / (float) entries.size();
        // A bar is at most 22dp wide and at most 55% of its slot. With density 2, a plot width of
        // 940px and 7 entries, each slot is about 134px, 55% of it is about 74px, and 22dp is
        // 44px, so halfBar is 22px.
        float halfBar = Math.min(22.0f * density, 0.55f * slotWidth) / 2;
        float radius = Math.min(5.0f * density, halfBar);
        // rounded top corners, square bottom corners
        for (int i = 0; i < 4; ++i) {
            this.cornerRadii[i] = radius;
            this.cornerRadii[i + 4] = 0.0f;
        }
        axisPaint.setTextAlign(Paint.Align.CENTER);
        int size = entries.size();
        float selectedTop = bottom;
        int index = 0;
        for (int position = 0; position < size; position++) {
            Object item = entries.get(position);
            int nextIndex = index + 1;
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            DayEntry dayEntry = (DayEntry) item;
            float center = ((float) index + 0.5f) * slotWidth + this.chartLeft;
            float left = center - halfBar;
            float right = center + halfBar;
            long ads = dayEntry.ads;
            String subtitle = dayEntry.subtitle;
            long malicious = dayEntry.malicious;
            long trackers = dayEntry.trackers;
            long total = ads + trackers + malicious;
            // When some bar is selected, every other bar is dimmed.
            boolean dimmed = this.selectedIndex >= 0 && index != this.selectedIndex;
            // A day with a zero total still shows a flat 2dp stub at the baseline, and its top is
            // recorded for tooltip placement.
            if (total <= 0L) {
                this.barPaint.setShader(null);
                this.barPaint.setColor(dimmed ? this.theme.trackColor : this.theme.border);
                this.barPaint.setAlpha(255);
                float corner = 1.0f * density;
                canvas.drawRoundRect(left, bottom - 2.0f * density, right, bottom, corner, corner, this.barPaint);
                if (index == this.selectedIndex) {
                    selectedTop = bottom - 2.0f * density;
                }
            } else {
                float totalValue = total;
                // The height is proportional to total/axisMax with a 3dp floor. A 200px plot, a
                // total of 30 and an axisMax of 40 give 150px. With ads 10, trackers 15 and
                // malicious 5, adsHeight is 50 and adsTrackersHeight is 125, leaving 25px for
                // malicious.
                float barHeight = Math.max(3.0f * density, (bottom - top) * totalValue / (float) this.axisMax);
                float adsHeight = (float) dayEntry.ads * barHeight / totalValue;
                float adsTrackersHeight = (float) trackers * barHeight / totalValue + adsHeight;
                if (index == this.selectedIndex) {
                    selectedTop = bottom - barHeight;
                }
                // Only the last entry gets the wider glow, spread 2dp on each side, and only while
                // it is not dimmed and on API 28 and up.
                if (index == CollectionsKt.getLastIndex(entries) && !dimmed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    float spread = 2.0f * density;
                    canvas.drawRoundRect(left - spread, bottom - barHeight, spread + right, bottom, radius, radius, this.shadowPaint);
                }
                // The segments are plain rectangles. Clipping them to this path gives the stack
                // its rounded top corners, and save and restore limit the clip to this bar.
                this.clipPath.reset();
                float barTop = bottom - barHeight;
                this.clipPath.addRoundRect(left, barTop, right, bottom, this.cornerRadii, Path.Direction.CW);
                canvas.save();
                canvas.clipPath(this.clipPath);
                // Dimmed bars draw at alpha 89 out of 255, about 35%.
                int alpha = dimmed ? 89 : 255;
                // stacked from the bottom: ads, trackers, malicious
                if (adsHeight > 0.0f) {
                    int accent = VpnUtils.currentTheme.accent;
                    // VpnUtils.interpolateChannelClamped computes each channel from accent and -1
                    // with factor 0.22, one call per bit shift, and the results are packed into
                    // one ARGB colour for the top of the gradient.
                    int lightAccent = VpnUtils.interpolateChannelClamped(accent, -1, 0.22f, 24) << 24 | VpnUtils.interpolateChannelClamped(accent, -1, 0.22f, 16) << 16 | VpnUtils.interpolateChannelClamped(accent, -1, 0.22f, 8) << 8 | VpnUtils.interpolateChannelClamped(accent, -1, 0.22f, 0);
                    int accentEnd = VpnUtils.currentTheme.accent;
                    float adsTop = bottom - adsHeight;
                    this.barPaint.setShader(new LinearGradient(0.0f, adsTop, 0.0f, bottom, lightAccent, accentEnd, Shader.TileMode.CLAMP));
                    this.barPaint.setAlpha(alpha);
                    canvas.drawRect(left, adsTop, right, bottom, this.barPaint);
                }
                if (trackers > 0L) {
                    float trackersTop = bottom - adsTrackersHeight;
                    float adsTop = bottom - adsHeight;
                    int lightPrimary = VpnUtils.interpolateChannelClamped(primaryColor, -1, 0.3f, 24) << 24 | VpnUtils.interpolateChannelClamped(primaryColor, -1, 0.3f, 16) << 16 | VpnUtils.interpolateChannelClamped(primaryColor, -1, 0.3f, 8) << 8 | VpnUtils.interpolateChannelClamped(primaryColor, -1, 0.3f, 0);
                    // The trackers segment spans from the top of the ads segment up to
                    // adsTrackersHeight.
                    this.barPaint.setShader(new LinearGradient(0.0f, trackersTop, 0.0f, adsTop, lightPrimary, this.primaryColor, Shader.TileMode.CLAMP));
                    this.barPaint.setAlpha(alpha);
                    canvas.drawRect(left, trackersTop, right, adsTop, this.barPaint);
                }
                if (malicious > 0L) {
                    float trackersTop = bottom - adsTrackersHeight;
                    int lightRed = VpnUtils.interpolateChannelClamped(-678620, -1, 0.3f, 24) << 24 | VpnUtils.interpolateChannelClamped(-678620, -1, 0.3f, 16) << 16 | VpnUtils.interpolateChannelClamped(-678620, -1, 0.3f, 8) << 8 | VpnUtils.interpolateChannelClamped(-678620, -1, 0.3f, 0);
                    // The malicious segment fills from the bar top down to the trackers top, with
                    // a fixed colour.
                    this.barPaint.setShader(new LinearGradient(0.0f, barTop, 0.0f, trackersTop, lightRed, -678620, Shader.TileMode.CLAMP));
                    this.barPaint.setAlpha(alpha);
                    canvas.drawRect(left, barTop, right, trackersTop, this.barPaint);
                }
                // The shader is cleared so later flat fills and the tooltip dots are not painted
                // with a gradient.
                this.barPaint.setShader(null);
                canvas.restore();
            }
            int selected = this.selectedIndex;
            // The label is emphasised for the selected bar, or for the last bar when nothing is
            // selected.
            axisPaint.setColor((selected >= 0 ? index == selected : index == CollectionsKt.getLastIndex(entries)) ? this.theme.textPrimary : this.theme.textSecondary);
            canvas.drawText(dayEntry.label, center, (float) this.getHeight() - 20.0f * density, axisPaint);
            if (subtitle.length() > 0) {
                canvas.drawText(subtitle, center, (float) this.getHeight() - 5.0f * density, axisPaint);
            }
            index = nextIndex;
        }
        int selectedIndex = this.selectedIndex;
        if (selectedIndex >= 0) {
            Pair[] rows = new Pair[3];
            // selectedIndex is always in range here, because onTouchEvent only stores indexes
            // below the list size.
            DayEntry dayEntry = (DayEntry) entries.get(selectedIndex);
            float center = ((float) this.selectedIndex + 0.5f) * slotWidth + this.chartLeft;
            float padding = 10.0f * density;
            float dotSize = 8.0f * density;
            float gap = 6.0f * density;
            Paint textPaint = this.tooltipTextPaint;
            float lineSpacing = textPaint.getFontSpacing();
            // dayLabels supplies the three row texts in the order ads, trackers, malicious, which
            // matches the colours set below.
            Triple labels = (Triple) this.dayLabels.invoke(dayEntry);
            String adsText = (String) labels.getFirst();
            String trackersText = (String) labels.getSecond();
            String maliciousText = (String) labels.getThird();
            rows[0] = new Pair(adsText, Integer.valueOf(VpnUtils.currentTheme.accent));
            rows[1] = new Pair(trackersText, Integer.valueOf(this.primaryColor));
            rows[2] = new Pair(maliciousText, Integer.valueOf(-678620));
            List list = ArraysKt.asList(rows);
            float doublePadding = padding * 2;
            Paint titlePaint = this.tooltipTitlePaint;
            float titleWidth = titlePaint.measureText(dayEntry.title);
            float legendIndent = dotSize + gap;
            Iterator iterator = list.iterator();
            if (!iterator.hasNext()) {
                throw new NoSuchElementException();
            }
            float widestText = textPaint.measureText((String) ((Pair) iterator.next()).getFirst());
            while (iterator.hasNext()) {
                widestText = Math.max(widestText, textPaint.measureText((String) ((Pair) iterator.next()).getFirst()));
            }
            // The box is as wide as the wider of the title and the dot plus gap plus the widest
            // row, with padding on both sides.
            float boxWidth = Math.max(titleWidth, legendIndent + widestText) + doublePadding;
            float titleBlock = titlePaint.getFontSpacing() + doublePadding;
            float titleGap = 4.0f * density;
            // The height covers three row spacings, the title line with padding above and below,
            // and a 4dp gap after the title.
            float boxHeight = (float) list.size() * lineSpacing + (titleBlock + titleGap);
            // top inset of the box, also the corner radius of the legend dots
            float inset = 2.0f * density;
            // The box stays right of the axis label area when it fits there, and may otherwise
            // start at 0.
            float room = (float) this.getWidth() - boxWidth;
            float minLeft = this.chartLeft;
            if (!(room >= minLeft)) {
                minLeft = 0.0f;
            }
            // The box is centred over the bar and then clamped into view. With a width of 1000, a
            // boxWidth of 300, a chartLeft of 60 and a centre of 950, 800 is clamped to 700.
            float boxLeft = RangesKt.coerceIn(center - boxWidth / 2, minLeft, Math.max(minLeft, (float) this.getWidth() - boxWidth));
            float boxBottom = boxHeight + inset;
            // the box would cover the selected bar: place it beside the bar instead
            if (6.0f * density + boxBottom > selectedTop) {
                float besideRight = center + halfBar + gap;
                boxLeft = RangesKt.coerceIn(besideRight + boxWidth <= (float) this.getWidth() ? besideRight : center - halfBar - gap - boxWidth, minLeft, Math.max(minLeft, (float) this.getWidth() - boxWidth));
            }
            float boxRight = boxLeft + boxWidth;
            this.tooltipRect.set(boxLeft, inset, boxRight, boxBottom);
            float cornerRadius = 10.0f * density;
            canvas.drawRoundRect(this.tooltipRect, cornerRadius, cornerRadius, this.tooltipBackgroundPaint);
            canvas.drawRoundRect(this.tooltipRect, cornerRadius, cornerRadius, this.tooltipBorderPaint);
            // Subtracting the negative ascent places the title's top at the inset plus the
            // padding.
            float titleBaseline = inset + padding - titlePaint.ascent();
            float textLeft = boxLeft + padding;
            canvas.drawText(dayEntry.title, textLeft, titleBaseline, titlePaint);
            float lineTop = titlePaint.descent() + titleGap + titleBaseline;
            for (Pair componentRef : (List<Pair>) list) {
                String text = (String) componentRef.getFirst();
                int color = ((Number) componentRef.getSecond()).intValue();
                float baseline = lineTop + -textPaint.ascent();
                this.barPaint.setShader(null);
                this.barPaint.setColor(color);
                // Each dot is centred on the visual middle of its row's text.
                float textMiddle = (textPaint.descent() + textPaint.ascent()) / 2 + baseline;
                float halfDot = dotSize / 2;
                float dotRight = textLeft + dotSize;
                canvas.drawRoundRect(textLeft, textMiddle - halfDot, dotRight, textMiddle + halfDot, inset, inset, this.barPaint);
                canvas.drawText(text, dotRight + gap, baseline, textPaint);
                float descent = textPaint.descent();
                // This adds up to the next baseline being exactly lineSpacing below the current
                // one.
                lineTop = lineSpacing - (textPaint.descent() - textPaint.ascent()) + descent + baseline;
            }
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Only a lift within touch slop of the down point
        // on both axes counts as a tap. Moves and cancels change nothing.
        if (action != MotionEvent.ACTION_DOWN) {
            // A lift counts as a tap only within touch slop of the down point on both axes. Moves
            // and cancels fall through with no change.
            if (action == MotionEvent.ACTION_UP && Math.abs(event.getX() - this.downX) <= (float) this.touchSlop && Math.abs(event.getY() - this.downY) <= (float) this.touchSlop) {
                float x = event.getX();
                float width = (float) this.getWidth();
                int size = this.entries.size();
                int selection = -1;
                int hit = -1;
                // A hit is found only for x inside the plot. Truncating the division picks the
                // slot, and the clamp maps x equal to the full width onto the last bar. With a
                // chartLeft of 60, a width of 1000 and 7 entries, x=400 gives 340/134.3 = 2.53,
                // which is slot 2.
                if (size > 0 && width > this.chartLeft && x >= this.chartLeft && x <= width) {
                    float slotWidth = (width - this.chartLeft) / (float) size;
                    hit = RangesKt.coerceAtMost((int) ((x - this.chartLeft) / slotWidth), size - 1);
                }
                // tapping the selected bar again clears the selection
                action = this.selectedIndex == hit ? selection : hit;
                if (action >= 0 && action < this.entries.size()) {
                    selection = action;
                }
                // Redraws happen only when the selection actually changes.
                if (selection != this.selectedIndex) {
                    this.selectedIndex = selection;
                    this.invalidate();
                }
                // Each accepted tap, even one that changes nothing, is reported through
                // View.performClick, so click listeners and accessibility see it.
                super.performClick();
            }
        } else {
            this.downX = event.getX();
            this.downY = event.getY();
        }
        // Returning true for every event, including ACTION_DOWN, keeps the rest of the gesture
        // coming to this view.
        return true;
    }

    @Override
    public final boolean performClick() {
        // Returns true whatever the super call does.
        super.performClick();
        return true;
    }
}
