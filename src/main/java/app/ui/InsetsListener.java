/*
 * Forwards every window-insets dispatch to MainActivity.applyWindowInsets, together with the
 * container, scroll view and content captured at construction. The layout logic therefore stays in
 * the activity, and this object only carries the views.
 */
package app.ui;

import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.talvenia.app.MainActivity;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;
    public final LinearLayout container;
    public final ScrollView scrollView;
    public final LinearLayout content;

    public InsetsListener(MainActivity activity, LinearLayout container, ScrollView scrollView, LinearLayout content) {
        this.activity = activity;
        this.container = container;
        this.scrollView = scrollView;
        this.content = content;
    }

    @Override // android.view.View.OnApplyWindowInsetsListener
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        MainActivity.applyWindowInsets(this.activity, this.container, this.scrollView, this.content, view, windowInsets);
        // Returns the insets exactly as received, so this listener marks nothing as consumed.
        return windowInsets;
    }
}
