package app.ui;

import android.animation.ValueAnimator;
import android.view.View;

import com.talvenia.app.MainActivity;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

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
    public final JSONObject device;
    public final boolean isLink;

    public ItemFadeCallback(MainActivity activity, JSONObject device, boolean isLink) {
        this.activity = activity;
        this.device = device;
        this.isLink = isLink;
    }

    @Override
    public final Object invoke(Object obj) {
        JSONObject account = (JSONObject) obj;
        Intrinsics.checkNotNullParameter(account, "value");
        MainActivity mainActivity = this.activity;
        DeviceRemovalTask removalTask = new DeviceRemovalTask(mainActivity, account, this.isLink);
        View view = (View) mainActivity.deviceRows.get(this.device.optString("id"));
        // A missing or detached row gets no animation; the removal task runs at once.
        if (view == null || !view.isAttachedToWindow()) {
            removalTask.invoke();
        } else {
            // With system animations turned off, the task is not deferred to an animation end
            // action.
            if (ValueAnimator.areAnimatorsEnabled()) {
                // A 150 ms fade to transparent; the removal task starts only from the end action.
                view.animate().alpha(0.0f).setDuration(150L).withEndAction(new MainUiTask(1, mainActivity, removalTask)).start();
            } else {
                removalTask.invoke();
            }
        }
        return Unit.INSTANCE;
    }
}
