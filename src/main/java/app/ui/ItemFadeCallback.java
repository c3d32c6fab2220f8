package app.ui;

import android.animation.ValueAnimator;
import android.view.View;

import com.talvenia.app.MainActivity;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import s.Intrinsics;

/**
 * Fades out the row registered for the given id and then runs the follow-up
 * task; runs it at once when the row is not attached or animations are off.
 */
public final class ItemFadeCallback implements Function1 {
    /**
     * Runs after a value arrives: fades the row out first when it can, otherwise runs the removal
     * task straight away.
     */
    public final MainActivity activity;
    public final JSONObject params;
    public final boolean animate;

    public ItemFadeCallback(MainActivity activity, JSONObject params, boolean animate) {
        this.activity = activity;
        this.params = params;
        this.animate = animate;
    }

    @Override
    public final Object invoke(Object obj) {
        JSONObject cacheKey = (JSONObject) obj;
        ServiceBundle logger = MainActivity.speedSampler;
        Intrinsics.e(cacheKey, "value");
        MainActivity mainActivity = this.activity;
        boolean refresh = this.animate;
        DeviceRemovalTask refreshHome = new DeviceRemovalTask(mainActivity, cacheKey, refresh);
        View view = (View) mainActivity.deviceRows.get(this.params.optString("id"));
        // A missing or detached row gets no animation; the removal task runs at once.
        if (view == null || !view.isAttachedToWindow()) {
            refreshHome.invoke();
        } else {
            // With system animations turned off, the task is not deferred to an animation end
            // action.
            if (ValueAnimator.areAnimatorsEnabled()) {
                // A 150 ms fade to transparent; the removal task starts only from the end action.
                view.animate().alpha(0.0f).setDuration(150L).withEndAction(new MainUiTask(1, mainActivity, refreshHome)).start();
            } else {
                refreshHome.invoke();
            }
        }
        return Unit.INSTANCE;
    }
}
