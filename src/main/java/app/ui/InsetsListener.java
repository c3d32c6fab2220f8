package app.ui;

import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.talvenia.app.MainActivity;

/**
 * Passes inset changes to the activity, along with the views captured at construction.
 */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;
    public final LinearLayout container;
    public final ScrollView scrollView;
    public final LinearLayout content;

    public InsetsListener(MainActivity mainActivity, LinearLayout containerLayout, ScrollView scrollView, LinearLayout contentLayout) {
        this.activity = mainActivity;
        this.container = containerLayout;
        this.scrollView = scrollView;
        this.content = contentLayout;
    }

    @Override // android.view.View.OnApplyWindowInsetsListener
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        ScrollView scrollView = this.scrollView;
        LinearLayout linearLayout = this.content;
        // The activity does all the layout work. The insets are returned unconsumed, so child
        // views still receive them.
        MainActivity.applyWindowInsets(this.activity, this.container, scrollView, linearLayout, view, windowInsets);
        return windowInsets;
    }
}
