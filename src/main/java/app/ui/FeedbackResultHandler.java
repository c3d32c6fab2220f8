/*
 * Applies the outcome of a feedback send to the activity and the dialog: a null error means
 * success, and any other value is shown as an error inside the dialog. It does nothing once the
 * activity is finishing or destroyed, so a late result cannot touch views that are going away.
 */
package app.ui;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvenia.app.MainActivity;
import kotlin.jvm.internal.Ref.BooleanRef;

public final class FeedbackResultHandler implements Runnable {
  public final MainActivity activity;
  public final Exception error;
  public final AlertDialog dialog;
  public final TextView errorText;
  public final TextView noteText;
  public final LinearLayout errorBanner;
  public final BooleanRef sending;
  public final Button sendButton;
  public final EditText input;
  public final Button cancelButton;

  public FeedbackResultHandler(MainActivity activity, Exception error, AlertDialog dialog, TextView errorText, TextView noteText, LinearLayout errorBanner, BooleanRef sending, Button sendButton, EditText input, Button cancelButton) {
    this.activity = activity;
    this.error = error;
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
    MainActivity mainActivity = this.activity;
    if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
      return;
    }
    Exception error = this.error;
    AlertDialog dialog = this.dialog;
    if (error == null) {
      mainActivity.feedbackDraft = "";
      // Success opens a 3000 ms window on the elapsed-realtime clock, refreshes the feedback
      // button, closes the dialog and schedules a mode 0 MainActivityTask for when the window
      // ends; a send finishing at 100000 ms sets feedbackSentUntil to 103000.
      mainActivity.feedbackSentUntil = SystemClock.elapsedRealtime() + 3000L;
      mainActivity.updateFeedbackButton();
      dialog.dismiss();
      mainActivity.mainHandler.postDelayed(new MainActivityTask(mainActivity, 0), 3000L);
      return;
    }
    // On failure the sending state is cleared with false so the user can edit and resend, and the
    // dialog stays open.
    MainActivity.applySendingState(this.sending, this.sendButton, mainActivity, this.input, this.cancelButton, dialog, false);
    String errorMessage = VpnUtils.errorMessage(mainActivity, error);
    this.errorText.setText(errorMessage);
    // Invisible, so the note keeps its layout space.
    this.noteText.setVisibility(View.INVISIBLE);
    View errorBanner = this.errorBanner;
    // The banner fades in only when it was not already visible, so repeated failures replace the
    // text without replaying the animation.
    if (errorBanner.getVisibility() != View.VISIBLE) {
      errorBanner.setVisibility(View.VISIBLE);
      Animations.fadeIn(errorBanner, 0L, 26);
    }
  }
}
