/*
 * Immutable description of what the connection view shows. equals compares look and tap by
 * reference, place through the null-safe Intrinsics.areEqual, and status and action by value.
 * hashCode combines all five in the same order with multiplier 31. It calls hashCode on look,
 * place and tap directly, so all three must be non-null.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class ViewState {
   public final ConnectionLook look;
   public final int status;
   public final StatusPlace place;
   public final int action;
   public final TileAction tap;

   public ViewState(ConnectionLook look, int status, StatusPlace place, int action, TileAction tap) {
      this.look = look;
      this.status = status;
      this.place = place;
      this.action = action;
      this.tap = tap;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ViewState)) {
         return false;
      } else {
         ViewState that = (ViewState) other;
         if (this.look != that.look) {
            return false;
         } else if (this.status != that.status) {
            return false;
         } else if (!Intrinsics.areEqual(this.place, that.place)) {
            return false;
         } else if (this.action != that.action) {
            return false;
         } else {
            return this.tap == that.tap;
         }
      }
   }

   @Override
   public final int hashCode() {
      int lookHash = this.look.hashCode();
      int statusHash = Integer.hashCode(this.status);
      int placeHash = this.place.hashCode();
      int actionHash = Integer.hashCode(this.action);
      int tapHash = this.tap.hashCode();
      return (((lookHash * 31 + statusHash) * 31 + placeHash) * 31 + actionHash) * 31 + tapHash;
   }

   @Override
   public final String toString() {
      return "View(look=" + this.look + ", status=" + this.status + ", place=" + this.place + ", action=" + this.action + ", tap=" + this.tap + ")";
   }
}
