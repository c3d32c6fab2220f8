/*
 * A Comparator with two modes chosen by kind. Kind 0 sorts URL strings so that ApiClient.activeUrl
 * comes first (key 0) and every other URL follows (key 1). Any other kind sorts JSONObjects so
 * that those whose "id" equals the target id come first. Items with equal keys compare as 0, so a
 * stable sort keeps their existing order.
 */
package app.ui;

import java.util.Comparator;
import kotlin.comparisons.ComparisonsKt;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class KeyComparator implements Comparator {
   public final int kind;
   public final Object target;

   public KeyComparator(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final int compare(Object first, Object second) {
      switch (this.kind) {
         case 0:
            {
               String url = (String) first;
               ApiClient client = (ApiClient) this.target;
               return ComparisonsKt.compareValues(!Intrinsics.areEqual(url, client.activeUrl) ? 1 : 0, !Intrinsics.areEqual((String) second, client.activeUrl) ? 1 : 0);
            }
         default:
            {
               JSONObject secondObject = (JSONObject) second;
               String id = (String) this.target;
               Intrinsics.checkNotNull(id);
               // A blank target id matches nothing, so every pair compares equal.
               Boolean secondMatches = !StringsKt.isBlank(id) && Intrinsics.areEqual(secondObject.optString("id"), id);
               JSONObject firstObject = (JSONObject) first;
               Intrinsics.checkNotNull(id);
               // The arguments are swapped so that a match sorts first. If first matches and
               // second doesn't, this is compareValues(false, true), which is -1.
               return ComparisonsKt.compareValues(secondMatches, !StringsKt.isBlank(id) && Intrinsics.areEqual(firstObject.optString("id"), id));
            }
      }
   }
}
