package app.ui;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvenia.app.MainActivity;

import kotlin.jvm.internal.Ref.BooleanRef;

import org.json.JSONObject;

/**
 * Background half of the feedback send, on activity.backgroundExecutor: posts the report (the message, the
 * details and the diagnostics) to /feedback and hands the outcome, null or the caught exception,
 * to FeedbackResultHandler on the UI thread.
 */
public final class FeedbackSender implements Runnable {
    public final MainActivity activity;
    public final String message;
    public final DetailsInfo info;
    public final AlertDialog dialog;
    public final TextView statusText;
    public final TextView messageText;
    public final LinearLayout container;
    public final BooleanRef scope;
    public final Button positiveButton;
    public final EditText input;
    public final Button negativeButton;

    public FeedbackSender(MainActivity activity, String message, DetailsInfo info, AlertDialog dialog, TextView statusText, TextView messageText, LinearLayout container, BooleanRef scope, Button positiveButton, EditText input, Button negativeButton) {
        this.activity = activity;
        this.message = message;
        this.info = info;
        this.dialog = dialog;
        this.statusText = statusText;
        this.messageText = messageText;
        this.container = container;
        this.scope = scope;
        this.positiveButton = positiveButton;
        this.input = input;
        this.negativeButton = negativeButton;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        Exception error = null;
        try {
            JSONObject report = ReportBuilder.buildReport(this.message, this.info, DeviceIdentity.buildDiagnostics(activity));
            AccountClient.requestWithDefaults(activity.api, "/feedback", "POST", report, 8);
        } catch (Exception e) {
            error = e;
        }
        activity.runOnUiThread(new FeedbackResultHandler(activity, error, this.dialog, this.statusText, this.messageText, this.container, this.scope, this.positiveButton, this.input, this.negativeButton));
    }
}
