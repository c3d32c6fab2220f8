/*
 * One click handler class serves several buttons: the int kind picks which action runs, and
 * payload and target carry that action's objects, which are cast to the types the chosen branch
 * expects. Two constructors fill the same three fields and differ only in argument order. Kinds 0
 * to 5 have their own branches, and every other value falls to the sign-in screen's language
 * switch. The casts happen at click time, so objects that do not match the kind fail with a
 * ClassCastException only when the button is pressed.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talvenia.app.ConnectionService;
import com.talvenia.app.MainActivity;
import com.talvenia.app.R;

import app.ui.EndpointHelper;

import java.util.List;

import org.json.JSONObject;

import host.HostRef;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object payload;
    public final Object target;

    public ActionClickListener(Object payload, Object target, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }

    // Takes the target first and the payload second.
    public ActionClickListener(Object target, Object payload, int kind, boolean reversed) {
        // The reversed flag only tells this overload apart from the first constructor; it is never
        // stored or read.
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                Button vpnButton = (Button) this.payload;
                MainActivity activity = (MainActivity) this.target;
                // The button is disabled and relabelled before the refresh so a second tap cannot
                // start another check, and refreshAccount(true, true) then runs with checkingAgain
                // already set.
                vpnButton.setEnabled(false);
                vpnButton.setText(activity.getString(R.string.checking));
                activity.checkingAgain = true;
                activity.refreshAccount(true, true);
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.target;
                JSONObject device = (JSONObject) this.payload;
                // optString gives an empty string for a missing key, so an entry without a kind
                // gets the device wording, not the link wording.
                boolean isLink = Intrinsics.areEqual(device.optString("kind"), "link");
                ConfirmClickListener clickListener = new ConfirmClickListener(activity, device, isLink);
                AlertDialog.Builder builder = activity.createDialogBuilder();
                String title = activity.getString(R.string.remove_device_title, device.optString("name"));
                String body = activity.getString(isLink ? R.string.remove_link_description : R.string.remove_device_description);
                AlertDialog.Builder cancelButton = builder.setTitle(title).setMessage(body).setNegativeButton(activity.getString(R.string.cancel), null);
                AlertDialog dialog = cancelButton.setPositiveButton(activity.getString(R.string.remove), clickListener).show();
                // The positive button is looked up after show(), once the dialog has built its
                // buttons; the null check skips the recolouring when none is found.
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTextColor(VpnUtils.currentTheme.dangerText);
                }
                return;
            }
            case 2: {
                Function1 listener = (Function1) this.target;
                Button action = (Button) this.payload;
                // The Function1 receives the button held in payload, and its return value is
                // ignored.
                listener.invoke(action);
                return;
            }
            case 3: {
                MainActivity activity = (MainActivity) this.target;
                List displayed = (List) this.payload;
                MainActivity.showLocationPicker(activity, displayed);
                return;
            }
            case 4: {
                MainActivity activity = (MainActivity) this.target;
                ServerListAdapter adapter = (ServerListAdapter) this.payload;
                String state = ConnectionService.state;
                // A probe starts only when the state is exactly disconnected or connected, no
                // probe is running, and either no reprobe time is set or at least 5000 ms have
                // passed since it. Example: with reprobeScheduledAt at 1000 ms, a click at 4000 ms
                // (3000 ms later) does nothing, while a click at 6000 ms probes and refreshes the
                // list.
                if ((state.equals("disconnected") || state.equals("connected")) && !activity.probing && (activity.reprobeScheduledAt == null || SystemClock.elapsedRealtime() - activity.reprobeScheduledAt.longValue() >= 5000L)) {
                    activity.probeLatencies(true);
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            case 5: {
                FrameLayout container = (FrameLayout) this.payload;
                LinearLayout banner = (LinearLayout) this.target;
                container.removeView(banner);
                return;
            }
            default: {
                SignInScreen signInScreen = (SignInScreen) this.payload;
                String code = (String) this.target;
                // Nothing happens while the sign-in screen is busy or finished.
                if (!signInScreen.busy && !signInScreen.finished) {
                    HostRef host = signInScreen.host;
                    // Any code other than id switches to id, so id gives en, and en or anything
                    // else gives id; the setOf check below therefore always passes.
                    String opposite = Intrinsics.areEqual(code, "id") ? "en" : "id";
                    Activity activity = (MainActivity) host.activity;
                    if (!SetsKt.setOf(new String[]{"id", "en"}).contains(opposite)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    // commit() writes synchronously and returns false on failure, which becomes an
                    // IllegalStateException before any language is applied.
                    if (!EndpointHelper.prefsInstance.getPrefs(activity).edit().putString("language", opposite).commit()) {
                        throw new IllegalStateException("Check failed.");
                    }
                    ConnectionService service = ConnectionService.instance;
                    if (service != null) {
                        // The running service, if there is one, picks up the new language, and its
                        // notification is rebuilt unless the state is disconnected.
                        service.applyLanguage();
                        if (!ConnectionService.state.equals("disconnected")) service.updateNotification();
                    }
                    // Recreating the activity reloads its strings in the newly stored language.
                    activity.recreate();
                }
                return;
            }
        }
    }
}
