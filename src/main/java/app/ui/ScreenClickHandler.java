/*
 * Dispatches five click actions: postponing an update prompt, toggling password visibility,
 * removing a toast, and two SignInScreen submissions. Both submissions are skipped while the
 * screen is busy, and the last one also waits for its resend deadline to pass. Each kind reads
 * only the objects it was built with, plus the host's fields.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talvenia.app.MainActivity;
import com.talvenia.app.R;

/**
 * Click listener for a control of a screen (MainActivity or SignInScreen), whose action is chosen
 * by kind. The host and view fields are cast per kind, so a listener built with objects that don't
 * match its kind throws ClassCastException on click.
 */
public final class ScreenClickHandler implements View.OnClickListener {
   public final int kind;
   public final Object host;
   public final Object firstView;
   public final Object secondView;

   /**
    * Fills the same fields as the general constructor, with the activity as host.
    */
   public ScreenClickHandler(View sourceView, View refreshView, MainActivity sheet, int kind) {
      this.kind = kind;
      this.firstView = sourceView;
      this.secondView = refreshView;
      this.host = sheet;
   }

   public ScreenClickHandler(Object host, Object firstView, Object secondView, int kind) {
      this.kind = kind;
      this.host = host;
      this.firstView = firstView;
      this.secondView = secondView;
   }

   @Override
   public final void onClick(View v) {
      switch (this.kind) {
         case 0: {
            MainActivity activity = (MainActivity) host;
            UpdateInfo update = (UpdateInfo) firstView;
            Dialog dialog = (AlertDialog) secondView;
            // postpone the update prompt for this version by three days
            EndpointHelper.settings.getPrefs(activity).edit().putString("update_later_version", update.latest)
                  .putLong("update_later_until", System.currentTimeMillis() + 259200000L).apply();
            // apply writes the preferences asynchronously, so the dialog closes without waiting
            // for the write.
            dialog.dismiss();
            return;
         }
         case 1: {
            EditText text = (EditText) firstView;
            ImageButton button = (ImageButton) secondView;
            MainActivity activity = (MainActivity) host;
            // Checked before the switch. The icon and description then show the action now
            // available, so a field that was just unmasked gets ic_eye_off and hide_password.
            boolean wasMasked = text.getTransformationMethod() instanceof PasswordTransformationMethod;
            text.setTransformationMethod(wasMasked ? null : PasswordTransformationMethod.getInstance());
            // Moves the cursor back to the end of the text after the switch.
            text.setSelection(text.getText().length());
            button.setImageDrawable(activity.ui.createTintedIcon(wasMasked ? R.drawable.ic_eye_off : R.drawable.ic_eye, VpnUtils.currentTheme.textSecondary, 20));
            button.setContentDescription(activity.getString(wasMasked ? R.string.hide_password : R.string.show_password));
            return;
         }
         case 2: {
            ViewGroup container = (FrameLayout) firstView;
            TextView toast = (TextView) secondView;
            MainActivity activity = (MainActivity) host;
            container.removeView(toast);
            // Cleared only if it is still this toast, so a later toast stays tracked.
            if (activity.toastView == toast) {
               activity.toastView = null;
            }
            return;
         }
         case 3: {
            SignInScreen screen = (SignInScreen) host;
            DimmableButton button = (DimmableButton) firstView;
            String forgotLabel = (String) secondView;
            // The busy check keeps a second tap from queuing another call while busy is set.
            if (!screen.busy) {
               screen.showBusy(button, R.string.sending);
               screen.host.submit(new SignInCall(screen, 2), new AuthCallback(screen, 3), new ErrorHandler(screen, button, forgotLabel, 0));
            }
            return;
         }
         default: {
            SignInScreen screen = (SignInScreen) host;
            DimmableButton button = (DimmableButton) firstView;
            EditText codeInput = (EditText) secondView;
            if (!screen.busy) {
               long now = SystemClock.elapsedRealtime();
               long resendAt = screen.resendDeadline;
               // seconds left until a new code may be requested, rounded up
               if ((resendAt <= now ? 0 : (int) ((resendAt - now + 999) / 1000)) <= 0) {
                  screen.showBusy(button, R.string.sending);
                  screen.host.submit(new SignInCall(screen, 1), new UiCallback(screen, codeInput, 11), new AuthCallback(screen, 2));
               }
            }
            return;
         }
      }
   }
}
