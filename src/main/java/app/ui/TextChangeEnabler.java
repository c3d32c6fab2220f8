/*
 * Decides whether a SignInScreen button is enabled after its EditText changes. Kind 0 needs any
 * character, and any other kind needs a character left after trimming. Example: a field of three
 * spaces enables the button under kind 0 but not under other kinds.
 */
package app.ui;

import android.text.Editable;
import android.widget.EditText;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class TextChangeEnabler implements Function0 {
   public final int kind;
   public final SignInScreen owner;
   public final DimmableButton button;
   public final EditText editText;

   public TextChangeEnabler(SignInScreen owner, DimmableButton button, EditText editText, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.button = button;
      this.editText = editText;
   }

   @Override
   public final Object invoke() {
      switch(this.kind) {
         case 0:
            // While the owner is busy the button's state is left alone, so typing during a pending
            // call cannot re-enable it.
            if (!this.owner.busy) {
               CharSequence text = this.editText.getText();
               boolean hasText;
               if (text.length() > 0) {
                  hasText = true;
               } else {
                  hasText = false;
               }

               this.button.setEnabled(hasText);
            }
            break;
         default:
            if (!this.owner.busy) {
               Editable text = this.editText.getText();
               boolean hasText;
               // Unlike kind 0, this measures the text after passing it through StringsKt.trim.
               if (StringsKt.trim(text).length() > 0) {
                  hasText = true;
               } else {
                  hasText = false;
               }

               this.button.setEnabled(hasText);
            }
      }

      return Unit.INSTANCE;
   }
}
