package app.ui;

import android.animation.ValueAnimator;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.WeakHashMap;

/**
 * View animations. Each one respects the system switch for animations: with animators off, the
 * end state is set at once.
 */
public final class Animations {
    /** Text queued for a TextView while its fade-out runs; MainUiTask kind 3 sets it at the end. */
    public static final WeakHashMap<TextView, CharSequence> pendingTexts = new WeakHashMap<>();

    /** The int is the Kotlin default-argument mask of the callers; it changes nothing here. */
    public static void fadeIn(View view, long delayMs, int defaults) {
        animateFadeIn(view, delayMs);
    }

    public static void animateFadeIn(View view) {
        animateFadeIn(view, 0L);
    }

    public static void animateFadeIn(View view, long delayMs) {
        view.animate().cancel();
        if (!ValueAnimator.areAnimatorsEnabled()) {
            view.setAlpha(1.0f);
            return;
        }
        view.setAlpha(0.0f);
        view.animate().alpha(1.0f).setStartDelay(delayMs).setDuration(200L).start();
    }

    /**
     * Fades the text out, swaps it and fades it back in. A text set while the fade-out runs only
     * replaces the queued one, so the last text wins. The same text as shown does nothing.
     */
    public static void setTextAnimated(TextView view, CharSequence text) {
        boolean fading = pendingTexts.containsKey(view);
        CharSequence shown = fading ? pendingTexts.get(view) : view.getText();
        if (TextUtils.equals(shown, text)) {
            return;
        }
        if (!ValueAnimator.areAnimatorsEnabled()) {
            pendingTexts.remove(view);
            view.setText(text);
            return;
        }
        pendingTexts.put(view, text);
        if (!fading) {
            view.animate().alpha(0.0f).setDuration(140L).withEndAction(new MainUiTask(view, text, 3)).start();
        }
    }

    /** Animates from one value to another and hands each frame's value to onUpdate as a Double. */
    public static void animateValue(View view, float from, float to, kotlin.jvm.functions.Function1 onUpdate) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(600L);
        animator.addUpdateListener(new RangeUpdateListener(onUpdate::invoke, from, to));
        animator.start();
    }
}
