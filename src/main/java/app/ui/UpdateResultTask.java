/*
 * Applies an update-check result to the activity. Mode 0 quietly stores the result. Any other mode
 * ends the check, refreshes the screen and tells the user the outcome. Both paths do nothing once
 * the activity is finishing or destroyed.
 */
package app.ui;

import com.talvenia.app.MainActivity;
import com.talvenia.app.R;
import kotlin.jvm.internal.Intrinsics;

public final class UpdateResultTask implements Runnable {
   public final int mode;
   public final UpdateInfo result;
   public final MainActivity activity;

   public UpdateResultTask(MainActivity activity, UpdateInfo result, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.result = result;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0:
            // silent check: store the result without telling the user
            if (!this.activity.isFinishing() && !this.activity.isDestroyed()) {
               // updateChanged always runs first. foreground is checked only when it returns true,
               // so a background activity still records the change but skips the refresh.
               if (this.activity.updateChanged(this.result) && this.activity.foreground) {
                  this.activity.refreshKeepingScroll();
               }
               // The result is stored whether it changed or not, including a null result.
               this.activity.latestUpdate = this.result;
               this.activity.showUpdateDialog(null);
            }
            return;
         default:
            if (this.activity.isFinishing() || this.activity.isDestroyed()) {
               return;
            }
            // Unlike mode 0, this path refreshes whatever updateChanged returns and whether or not
            // the activity is in the foreground.
            this.activity.checkingUpdate = false;
            this.activity.updateChanged(this.result);
            this.activity.refreshKeepingScroll();
            // currentUpdate is read after updateChanged has run. A non-null value opens the
            // dialog; otherwise a null result means the check failed, and a non-null one means the
            // app is up to date.
            UpdateInfo pending = this.activity.currentUpdate;
            if (pending != null) {
               this.activity.showUpdateDialog(pending);
            } else if (this.result == null) {
               String failedText = this.activity.getString(R.string.update_check_failed);
               Intrinsics.checkNotNullExpressionValue(failedText, "getString(...)");
               this.activity.showMessage(failedText);
            } else {
               String upToDateText = this.activity.getString(R.string.up_to_date);
               Intrinsics.checkNotNullExpressionValue(upToDateText, "getString(...)");
               this.activity.showMessage(upToDateText);
            }
            return;
      }
   }
}
