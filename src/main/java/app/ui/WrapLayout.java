/*
 * A ViewGroup that wraps its children into rows. onMeasure measures each visible child against the
 * available width, simulates the wrapping to find the widest row and the total height, and reports
 * these within the parent's limits. onLayout repeats the same wrapping rule on the measured sizes
 * to place each child, so the two methods must keep that rule identical or the children will not
 * match the measured size.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;

import com.talvenia.app.MainActivity;

// Lays its children out in rows, starting a new row when the next child does not fit
public final class WrapLayout extends ViewGroup {
    /**
     * Horizontal gap between neighbours in a row, in pixels; rowSpacing is the vertical gap
     * between rows.
     */
    public final int spacing;
    public final int rowSpacing;

    public WrapLayout(MainActivity activity, int spacing, int rowSpacing) {
        super(activity);
        this.spacing = spacing;
        this.rowSpacing = rowSpacing;
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int layoutDirection = getLayoutDirection();
        int rtl = 1;
        // In a right-to-left layout, positions are mirrored from the right edge.
        if (layoutDirection != View.LAYOUT_DIRECTION_RTL) {
            rtl = 0;
        }
        int childCount = getChildCount();
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int index = 0; index < childCount; index++) {
            View child = getChildAt(index);
            // Gone children take no space.
            if (child.getVisibility() != View.GONE) {
                // The x > 0 test always places the first child of a row, even one wider than the
                // layout; with width 100, spacing 8 and children 60 and 50, the second child wraps
                // because 68 + 50 > 100.
                if (x > 0 && child.getMeasuredWidth() + x > width) {
                    y += rowHeight + rowSpacing;
                    x = 0;
                    rowHeight = 0;
                }
                int childLeft;
                if (rtl != 0) {
                    // Mirrors from the right edge, so with width 100, x 0 and a child 60 wide,
                    // childLeft is 40.
                    childLeft = width - x - child.getMeasuredWidth();
                } else {
                    childLeft = x;
                }
                child.layout(childLeft, y, child.getMeasuredWidth() + childLeft, child.getMeasuredHeight() + y);
                // x includes the gap after each child, so the wrap test checks the gap plus the
                // next child's width.
                x += child.getMeasuredWidth() + spacing;
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            }
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        int maxWidth;
        // With no limit everything fits in one row.
        if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            maxWidth = Integer.MAX_VALUE;
        } else {
            maxWidth = size;
        }
        int childCount = getChildCount();
        int widest = 0;
        int y = 0;
        int rowHeight = 0;
        int x = 0;
        for (int index = 0; index < childCount; index++) {
            View child = getChildAt(index);
            if (child.getVisibility() != View.GONE) {
                // A positive size caps each child; a size of 0 or less uses maxWidth instead, and
                // the result never exceeds maxWidth.
                Integer available = size;
                if (available.intValue() <= 0) {
                    available = null;
                }
                int childMaxWidth;
                if (available != null) {
                    childMaxWidth = available;
                } else {
                    childMaxWidth = maxWidth;
                }
                if (maxWidth <= childMaxWidth) {
                    childMaxWidth = maxWidth;
                }
                // Children get an AT_MOST width and an unlimited height, so each is at most one
                // row wide and reports its natural height.
                child.measure(View.MeasureSpec.makeMeasureSpec(childMaxWidth, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                if (x > 0 && child.getMeasuredWidth() + x > maxWidth) {
                    y += rowHeight + rowSpacing;
                    rowHeight = 0;
                    x = 0;
                }
                int measuredWidth = child.getMeasuredWidth();
                int spacing = this.spacing;
                x += measuredWidth + spacing;
                // x - spacing is this child's right edge, so the trailing gap is left out of the
                // widest row.
                widest = Math.max(widest, x - spacing);
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            }
        }
        // The height is the last row's top plus its height, so no visible children give 0 by 0
        // before the parent's spec is applied.
        setMeasuredDimension(View.resolveSize(widest, widthMeasureSpec),
                View.resolveSize(y + rowHeight, heightMeasureSpec));
    }
}
