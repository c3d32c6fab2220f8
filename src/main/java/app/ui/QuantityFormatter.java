/*
 * Formats a Long count with a plural string resource. The plural form is chosen from the count
 * clamped to int range. The displayed number comes from activity.formatCount applied to the full
 * long.
 */
package app.ui;

import android.content.res.Resources;

import com.talvenia.app.MainActivity;

import kotlin.jvm.functions.Function1;

public final class QuantityFormatter implements Function1 {
   public final MainActivity activity;
   public final int pluralResId;

   public QuantityFormatter(MainActivity activity, int pluralResId) {
      this.activity = activity;
      this.pluralResId = pluralResId;
   }

   @Override
   public final Object invoke(Object value) {
      long count = (Long) value;
      MainActivity activity = this.activity;
      Resources resources = activity.getResources();
      int quantity;
      // Counts above Integer.MAX_VALUE, such as 3000000000, pick the plural form using
      // Integer.MAX_VALUE; smaller values, negatives included, are cast directly.
      if (count <= Integer.MAX_VALUE) {
         quantity = (int) count;
      } else {
         quantity = Integer.MAX_VALUE;
      }

      Object[] args = new Object[]{activity.formatCount(count)};
      return resources.getQuantityString(this.pluralResId, quantity, args);
   }
}
