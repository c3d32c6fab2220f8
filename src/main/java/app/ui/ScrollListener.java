package app.ui;

import android.view.View;

import com.talvenia.app.MainActivity;

/**
 * kind 0 shows the target view only while scrolled down, hiding it as invisible so the
 * view keeps its space. Any other kind asks the SignInScreen to recompute its scroll offset.
 */
public final class ScrollListener implements View.OnScrollChangeListener {
   public final int kind;
   public final Object target;

   public ScrollListener(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
      int kind = this.kind;
      Object target = this.target;
      switch (kind) {
         case 0:
            {
               ((View) target).setVisibility(scrollY > 0 ? View.VISIBLE : View.INVISIBLE);
               break;
            }
         default:
            ((SignInScreen) target).updateScrollOffset();
      }

   }
}
