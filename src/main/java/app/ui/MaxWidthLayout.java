/*
 * Caps the measured width of a vertical LinearLayout by rewriting the width spec before measuring.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

import com.talvenia.app.MainActivity;

/**
 * Vertical LinearLayout whose width never exceeds maxWidth pixels.
 */
public final class MaxWidthLayout extends LinearLayout {
    public final int maxWidth;

    public MaxWidthLayout(MainActivity activity, int maxWidth) {
        super(activity);
        this.maxWidth = maxWidth;
        setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example with maxWidth 600: an offered width of 1080 becomes EXACTLY 600, while 400
        // passes through with its mode unchanged.
        int specSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int maxWidth = this.maxWidth;
        if (specSize > maxWidth) {
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
