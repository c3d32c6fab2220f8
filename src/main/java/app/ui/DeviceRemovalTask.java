package app.ui;

import com.talvenia.app.MainActivity;
import com.talvenia.app.R;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

/**
 * Runs after a device or link is removed: it stores the account data, rebuilds the screen and then
 * shows a confirmation.
 */
public final class DeviceRemovalTask implements Function0 {
    public final MainActivity activity;
    public final JSONObject device;
    public final boolean isLink;

    public DeviceRemovalTask(MainActivity mainActivity, JSONObject device, boolean isLink) {
        this.activity = mainActivity;
        this.device = device;
        this.isLink = isLink;
    }

    @Override
    public final Object invoke() {
        MainActivity mainActivity = this.activity;
        JSONObject device = this.device;
        final boolean isLink = this.isLink;
        final MainActivity mainActivity2 = this.activity;
        ServiceBundle serviceBundle = MainActivity.speedSampler;
        // The account data is stored first, so buildScreen runs after the new data is in place.
        mainActivity.cacheAccountData(device);
        mainActivity2.buildScreen();
        // isLink only chooses the message text; the flow is the same for both cases.
        String string = mainActivity2.getString(isLink ? R.string.link_removed : R.string.device_removed);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        mainActivity2.showMessage(string);

        return Unit.INSTANCE;
    }
}
