package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.talvenia.app.ConnectionService;
import com.talvenia.app.MainActivity;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Runs one deferred action picked by kind. target must be of the type that kind casts it to, or a
 * ClassCastException is thrown.
 */
public final class DeferredTask implements Function0 {
   public final Object target;
   public final int kind;

   public DeferredTask(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final Object invoke() {
      int kind = this.kind;
      Object target = this.target;
      // kind 0 reads the service's network epoch, and kind 1 dismisses a dialog. Any other kind
      // builds a cache over api-recovery.txt in the app files directory.
      switch (kind) {
         case 0:
            return ((ConnectionService) target).networkEpoch.get();
         case 1:
            {
               Dialog dialog = (AlertDialog) target;
               dialog.dismiss();
               return Unit.INSTANCE;
            }
         default:
            return new SignedFileCache(new File(((Context) target).getFilesDir(), "api-recovery.txt"));
      }
   }
}
