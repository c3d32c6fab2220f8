/*
 * One click listener serves two forms, and which constructor built it decides the mode. Each
 * constructor packs its own views into the shared target, extra and host fields, and onClick casts
 * them back according to that mode. Mode 0 trims and checks a name and, if it has changed, locks
 * the dialog's controls and runs the save through ResultTask on backgroundExecutor. Mode 1 checks
 * the code and password, shows progress and hands a SignInTask to the screen's host. Input that
 * fails a check returns without any message.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talvenia.app.MainActivity;
import com.talvenia.app.R;

import java.util.Map;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Mode 0 saves a dialog's name field; mode 1 submits a six-digit code with a new password.
 */
public final class InputSubmitListener implements View.OnClickListener {
    public final int mode;
    public final EditText input;
    /**
     * In mode 0 these three hold the dialog, the save button and the activity; in mode 1 they hold
     * the password field, the sign-in screen and the submit button.
     */
    public final KeyEvent.Callback target;
    public final Object extra;
    public final KeyEvent.Callback host;
    /**
     * Mode 0 compares the new name with this value; mode 1 only passes it on to SignInCallback.
     */
    public final String expected;

    public InputSubmitListener(EditText input, EditText passwordField, SignInScreen screen, DimmableButton button,
            String expected) {
        mode = 1;
        this.input = input;
        this.target = passwordField;
        this.extra = screen;
        this.host = button;
        this.expected = expected;
    }

    public InputSubmitListener(EditText input, String expected, AlertDialog dialog, Button saveButton,
            MainActivity activity) {
        mode = 0;
        this.input = input;
        this.expected = expected;
        this.target = dialog;
        this.extra = saveButton;
        this.host = activity;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        // Used only by the digit check in mode 1.
        int index = 0;
        KeyEvent.Callback host = this.host;
        Object extra = this.extra;
        KeyEvent.Callback target = this.target;
        switch (mode) {
            case 0:
                {
                    AlertDialog dialog = (AlertDialog) target;
                    Button button = (Button) extra;
                    MainActivity activity = (MainActivity) host;
                    EditText field = input;
                    String text = field.getText().toString();
                    Intrinsics.checkNotNullParameter(text, "input");
                    // For example, "  Home  " trims to "Home" (length 4) and is accepted, while a
                    // field of only spaces trims to length 0 and is ignored.
                    String name = StringsKt.trim(text).toString();
                    int length = name.length();
                    // After trimming, the name must be 1 to 80 characters; otherwise the click
                    // does nothing.
                    if (1 > length || length >= 81) {
                        name = null;
                    }
                    if (name != null) {
                        // An unchanged name closes the dialog without a request.
                        if (name.equals(expected)) {
                            dialog.dismiss();
                        } else {
                            // The button and field stay disabled while the save runs, so it cannot
                            // be submitted twice.
                            button.setEnabled(false);
                            field.setEnabled(false);
                            // The save runs on backgroundExecutor rather than the UI thread.
                            // DialogCheckTask gets the same field and button that were just
                            // disabled.
                            DeferredCall task = new DeferredCall(activity, name, 3);
                            UiCallback dismissAction = new UiCallback(activity, dialog, 3);
                            DialogCheckTask restoreAction = new DialogCheckTask(activity, dialog, field, button);
                            MainActionHandler finishAction = new MainActionHandler(activity, 7);
                            activity.backgroundExecutor.execute(
                                    new ResultTask(task, activity, dismissAction, restoreAction, finishAction));
                        }
                    }
                    return;
                }
            default:
                {
                    EditText passwordField = (EditText) target;
                    SignInScreen screen = (SignInScreen) extra;
                    DimmableButton button = (DimmableButton) host;
                    EditText codeField = input;
                    String code = codeField.getText().toString();
                    String password = passwordField.getText().toString();
                    // A sign-in already in progress ignores further clicks.
                    if (!screen.busy) {
                        Intrinsics.checkNotNullParameter(code, "code");
                        Intrinsics.checkNotNullParameter(password, "password");
                        // The code must be exactly six digits
                        if (code.length() == 6) {
                            // For example, "12a456" stops at index 2 and nothing is submitted.
                            for (; index < code.length(); index++) {
                                char digit = code.charAt(index);
                                // ':' is the character after '9', so only ASCII digits pass; any
                                // other character aborts silently.
                                if ('0' > digit || digit >= ':') {
                                    return;
                                }
                            }
                            Map formerHosts = AccountClient.formerHosts;
                            // An invalid password leaves the screen unchanged, with no progress
                            // shown.
                            if (EndpointHelper.isPlausibleToken(password)) {
                                // The busy state is set before submitting, so a second click is
                                // stopped by the busy check above.
                                screen.showBusy(button, R.string.signing_in);
                                // Read at submit time, so FlaggedActionHandler shows the
                                // password-changed message for the flow that was in effect when
                                // the code was sent, unless the result reports a new account.
                                boolean resetFlow = screen.resetFlow;
                                screen.host.submit(new SignInTask(screen, code, password, 1),
                                        new FlaggedActionHandler(screen, resetFlow, 1),
                                        new SignInCallback(screen, button, expected, codeField, 1));
                            }
                        }
                    }
                    return;
                }
        }
    }
}
