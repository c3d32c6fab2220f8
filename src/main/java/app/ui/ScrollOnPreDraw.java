package app.ui;

import android.view.ViewTreeObserver;
import android.widget.ScrollView;

/**
 * Scrolls the scroll view to the saved position on the next pre-draw pass,
 * then unregisters itself.
 */
public final class ScrollOnPreDraw implements ViewTreeObserver.OnPreDrawListener {
    public final ScrollView scrollView;
    public final int position;

    public ScrollOnPreDraw(ScrollView scrollView, int position) {
        this.scrollView = scrollView;
        this.position = position;
    }

    @Override
    public final boolean onPreDraw() {
        ScrollView scrollView = this.scrollView;
        // Removed before scrolling, so the scroll happens on one pre-draw pass only; returning
        // true lets that frame draw.
        scrollView.getViewTreeObserver().removeOnPreDrawListener(this);
        scrollView.scrollTo(0, this.position);
        return true;
    }
}
