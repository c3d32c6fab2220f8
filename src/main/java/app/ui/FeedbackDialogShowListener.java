/*
 * Wires up the feedback dialog once it is shown. It attaches an input watcher and a submit
 * listener to the positive button, sets that button's starting state from the current text, and
 * moves focus to the input. The negative button and the error, note and banner views go to the
 * submit listener, so it can update them while a send runs.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvenia.app.MainActivity;
import kotlin.jvm.internal.Ref.BooleanRef;

public final class FeedbackDialogShowListener implements DialogInterface.OnShowListener {
  public final AlertDialog dialog;
  public final EditText inputField;
  public final MainActivity activity;
  public final TextView errorText;
  public final TextView noteText;
  public final LinearLayout errorBanner;

  public FeedbackDialogShowListener(AlertDialog dialog, EditText inputField, MainActivity activity, TextView errorText, TextView noteText, LinearLayout errorBanner) {
    this.dialog = dialog;
    this.inputField = inputField;
    this.activity = activity;
    this.errorText = errorText;
    this.noteText = noteText;
    this.errorBanner = errorBanner;
  }

  @Override
  public final void onShow(DialogInterface dialogInterface) {
    AlertDialog alertDialog = this.dialog;
    // The buttons are fetched here rather than at construction because AlertDialog creates them
    // only when the dialog is shown; before that, getButton returns null.
    Button sendButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
    Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
    // The watcher, the initial state update and the click listener share one BooleanRef, so they
    // all see the same state.
    BooleanRef sending = new BooleanRef();
    MainActivity mainActivity = this.activity;
    EditText editText = this.inputField;
    editText.addTextChangedListener(new InputWatcher(mainActivity, sendButton, sending, editText));
    MainActivity.updateSubmitState(sendButton, sending, editText);
    sendButton.setOnClickListener(new FeedbackSubmitListener(editText, mainActivity, sending, sendButton, cancelButton, alertDialog, this.errorText, this.noteText, this.errorBanner));
    editText.requestFocus();
  }
}
