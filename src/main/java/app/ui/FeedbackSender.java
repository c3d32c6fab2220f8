/*
 * Does the network part of a feedback send off the UI thread and touches no view itself. The
 * dialog, its text views, the error banner, the shared sending flag, the input and both buttons
 * are only carried through to FeedbackResultHandler, which uses them to close the dialog or show
 * the error and allow a retry.
 */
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
    public final TextView errorText;
    public final TextView noteText;
    public final LinearLayout errorBanner;
    public final BooleanRef sending;
    public final Button sendButton;
    public final EditText input;
    public final Button cancelButton;

    public FeedbackSender(MainActivity activity, String message, DetailsInfo info, AlertDialog dialog, TextView errorText, TextView noteText, LinearLayout errorBanner, BooleanRef sending, Button sendButton, EditText input, Button cancelButton) {
        this.activity = activity;
        this.message = message;
        this.info = info;
        this.dialog = dialog;
        this.errorText = errorText;
        this.noteText = noteText;
        this.errorBanner = errorBanner;
        this.sending = sending;
        this.sendButton = sendButton;
        this.input = input;
        this.cancelButton = cancelButton;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // Stays null unless building or posting the report throws, and the result handler reads
        // null as a successful send.
        Exception error = null;
        try {
            // Building the report, diagnostics included, is inside the try, so a failure there
            // reaches the dialog the same way a failed request does.
            JSONObject report = ReportBuilder.buildReport(this.message, this.info, DeviceIdentity.buildDiagnostics(activity));
            // The reply is not used; only whether this call throws decides the outcome.
            AccountClient.requestWithDefaults(activity.api, "/feedback", "POST", report, 8);
        } catch (Exception e) {
            error = e;
        }
        // Posted after both outcomes, so the dialog always leaves the sending state it entered
        // before this task ran.
        activity.runOnUiThread(new FeedbackResultHandler(activity, error, this.dialog, this.errorText, this.noteText, this.errorBanner, this.sending, this.sendButton, this.input, this.cancelButton));
    }
}
