/*
 * Wires up a text-input dialog once it is shown. The positive button's enabled state follows the
 * input, a click submits through InputSubmitListener, and editor actions go to EnterKeyListener,
 * which is given the same button.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import com.talvenia.app.MainActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {
   public final AlertDialog dialog;
   public final EditText input;
   public final String currentValue;
   public final MainActivity activity;

   public DialogShowListener(AlertDialog dialog, EditText input, String currentValue, MainActivity activity) {
      this.dialog = dialog;
      this.input = input;
      this.currentValue = currentValue;
      this.activity = activity;
   }

   @Override
   public final void onShow(DialogInterface dialogInterface) {
	   AlertDialog alertDialog = this.dialog;
	   // The button is looked up here because an AlertDialog's buttons exist only after the dialog
	   // has been shown, and getButton returns null before that.
	   Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
	   EditText editText = this.input;
	   editText.addTextChangedListener(new ButtonToggleWatcher(button, editText));
	   // Sets the starting enabled state, since the watcher reacts only to later text changes.
	   MainActivity.setButtonEnabledForInput(button, editText);
	   button.setOnClickListener(new InputSubmitListener(editText, this.currentValue, alertDialog, button, this.activity));
	   editText.setOnEditorActionListener(new EnterKeyListener(0, button));
	   editText.requestFocus();
	   return;
   }
}
