/*
 * Callback that re-checks an input dialog against the activity's state. If the activity is in the
 * foreground and not finishing, it re-enables the text field.
 * MainActivity.setButtonEnabledForInput then sets the submit button from the field's contents.
 */
package app.ui;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;

import com.talvenia.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DialogCheckTask implements Function0 {
   public final MainActivity activity;
   public final AlertDialog dialog;
   public final EditText input;
   public final Button submitButton;

   public DialogCheckTask(MainActivity activity, AlertDialog dialog, EditText input, Button submitButton) {
      this.activity = activity;
      this.dialog = dialog;
      this.input = input;
      this.submitButton = submitButton;
   }

   @Override
   public final Object invoke() {
      if (this.activity.foreground && !this.activity.isFinishing()) {
         EditText input = this.input;
         input.setEnabled(true);
         MainActivity.setButtonEnabledForInput(this.submitButton, input);
      } else {
         // Otherwise the dialog is dismissed, so it doesn't stay open over a backgrounded or
         // finishing activity.
         this.dialog.dismiss();
      }

      return Unit.INSTANCE;
   }
}
