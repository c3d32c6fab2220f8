/*
 * Callback invoked with one value, where kind picks the use. Kind 0 hands its notice, form, label
 * and detail to the given StepRenderer. Any other kind treats the value as the exception from a
 * sign-in call and updates the SignInScreen. The error path does nothing once the screen is
 * finished.
 */
package app.ui;

import android.widget.EditText;
import android.widget.TextView;

import com.talvenia.app.MainActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SignInCallback implements Function1 {
   public final int kind;
   public final Object target;
   public final Object holder;
   public final String label;
   public final Object extra;

   public SignInCallback(Object target, Object holder, String label, Object extra, int kind) {
      this.kind = kind;
      this.target = target;
      this.holder = holder;
      this.label = label;
      this.extra = extra;
   }

   @Override
   public final Object invoke(Object value) {
      switch (this.kind) {
         case 0: {
            common.Notice notice = (common.Notice) this.target;
            FormState form = (FormState) this.holder;
            String detail = (String) this.extra;
            StepRenderer renderer = (StepRenderer) value;
            renderer.render(notice, form, this.label, detail);
            return Unit.INSTANCE;
         }
         default: {
            SignInScreen screen = (SignInScreen) this.target;
            MainActivity activity = screen.activity;
            TextView button = (DimmableButton) this.holder;
            EditText codeInput = (EditText) this.extra;
            Exception error = (Exception) value;
            boolean dismissed = screen.finished;
            NoticeLevel errorKind = NoticeLevel.ERROR;
            if (!dismissed) {
               boolean isServerError = error instanceof ServerException;
               AuthStep password = AuthStep.PASSWORD;
               // the server asks for the password step instead of a code
               if ((isServerError && Intrinsics.areEqual(((ServerException) error).errorName, "USE_PASSWORD") ? password : AuthStep.CODE) == password) {
                  String message = VpnUtils.errorMessage(activity, error);
                  screen.showStep(password, new common.Notice(errorKind, message, 0));
                  return Unit.INSTANCE;
               }
            }
            if (!screen.finished) {
               // A revoked device returns the flow to WELCOME instead of showing an error message.
               if (error instanceof DeviceRevokedException) {
                  screen.checkDeviceRemoved();
                  screen.showStep(AuthStep.WELCOME, null);
               } else {
                  // Puts the button's own label back in place of the busy text.
                  button.setText(this.label);
                  if (error instanceof ServerException) {
                     String code = ((ServerException) error).errorName;
                     // Only these two codes clear and refocus the code field. Other errors keep
                     // the code as typed.
                     if (Intrinsics.areEqual(code, "INVALID_CODE") || Intrinsics.areEqual(code, "CODE_EXPIRED")) {
                        codeInput.setText("");
                        codeInput.requestFocus();
                     }
                  }
                  screen.updateMessage(new common.Notice((Object) errorKind, (Object) VpnUtils.errorMessage(activity, error), 7), true);
                  screen.clearBusy();
               }
            }
            return Unit.INSTANCE;
         }
      }
   }
}
