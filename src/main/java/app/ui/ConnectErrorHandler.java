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

/**
 * Runs after a send attempt. A null error means success, anything else shows the error in the
 * dialog.
 */
public final class ConnectErrorHandler implements Runnable {
  public final MainActivity activity;
  public final Exception error;
  public final AlertDialog dialog;
  public final TextView statusText;
  public final TextView hintText;
  public final LinearLayout errorPanel;
  public final BooleanRef connectState;
  public final Button loginButton;
  public final EditText inputField;
  public final Button cancelButton;

  public ConnectErrorHandler(MainActivity mainActivity, Exception exc, AlertDialog alertDialog, TextView textView, TextView textView2, LinearLayout linearLayout, BooleanRef objectRef, Button button, EditText editText, Button button2) {
    this.activity = mainActivity;
    this.error = exc;
    this.dialog = alertDialog;
    this.statusText = textView;
    this.hintText = textView2;
    this.errorPanel = linearLayout;
    this.connectState = objectRef;
    this.loginButton = button;
    this.inputField = editText;
    this.cancelButton = button2;
  }

  @Override
  public final void run() {
    MainActivity mainActivity = this.activity;
    // The activity may be gone by the time this runs, so it leaves its views and the dialog alone.
    if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
      return;
    }
    Exception exc = this.error;
    AlertDialog alertDialog = this.dialog;
    if (exc == null) {
      mainActivity.feedbackDraft = "";
      // elapsedRealtime is monotonic, so wall-clock changes do not stretch or cut short the 3 s
      // sent state. The delayed task uses the same 3 s.
      mainActivity.feedbackSentUntil = SystemClock.elapsedRealtime() + 3000L;
      mainActivity.updateFeedbackButton();
      alertDialog.dismiss();
      mainActivity.mainHandler.postDelayed(new MainActivityTask(mainActivity, 0), 3000L);
      return;
    }
    // On failure the dialog stays open and the sending state is cleared so the user can retry.
    MainActivity.applySendingState(this.connectState, this.loginButton, mainActivity, this.inputField, this.cancelButton, alertDialog, false);
    String errorMessage = VpnUtils.errorMessage(mainActivity, exc);
    this.statusText.setText(errorMessage);
    // 4 is INVISIBLE, which keeps the layout space; 0 is VISIBLE.
    this.hintText.setVisibility(4);
    View errorPanel = this.errorPanel;
    // The fade only runs the first time the panel appears, not on every later error.
    if (errorPanel.getVisibility() != 0) {
      errorPanel.setVisibility(0);
      Animations.fadeIn(errorPanel, 0L, 26);
    }
  }
}
