/*
 * Click handler that toggles a password field between masked and plain text. It reads the current
 * transformation and sets the opposite one. It then puts the cursor at the end of the text.
 * Finally it swaps the button icon and content description to match the new state.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.talvenia.app.R;

public final class PasswordToggleListener implements View.OnClickListener {
   public final EditText passwordField;
   public final SignInScreen host;
   public final int iconSize;
   public final ImageButton toggleButton;

   public PasswordToggleListener(EditText passwordField, ImageButton toggleButton, SignInScreen host, int iconSize) {
      this.passwordField = passwordField;
      this.toggleButton = toggleButton;
      this.host = host;
      this.iconSize = iconSize;
   }

   @Override
   public final void onClick(View view) {
      EditText field = this.passwordField;
      // hidden is true while the field is masked; setting a null transformation shows the plain
      // text.
      boolean hidden = field.getTransformationMethod() instanceof PasswordTransformationMethod;
      field.setTransformationMethod(hidden ? null : PasswordTransformationMethod.getInstance());
      field.setSelection(field.getText().length());
      SignInScreen host = this.host;
      // After revealing, the button shows the eye-off icon and "hide password"; after masking, it
      // shows the eye icon and "show password". Both describe the next tap.
      Drawable icon = host.ui.createTintedIcon(hidden ? R.drawable.ic_eye_off : R.drawable.ic_eye, this.iconSize, 20);
      ImageButton button = this.toggleButton;
      button.setImageDrawable(icon);
      button.setContentDescription(host.resolveString(hidden ? R.string.hide_password : R.string.show_password));
   }
}
