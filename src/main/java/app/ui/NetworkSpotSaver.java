/*
 * Finishes a network location check on MainActivity. It always clears the pending flag. It goes on
 * only while the activity is alive and in the foreground, the generation still equals
 * activity.spotGeneration and the spot is non-null, so results from older checks are dropped. It
 * then records the checked-at time. If the spot differs from the stored one, it saves it to
 * preferences as JSON under "network_spot" and refreshes the connection state.
 */
package app.ui;

import android.content.SharedPreferences;

import com.talvenia.app.ConnectionService;
import com.talvenia.app.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkSpotSaver implements Runnable {
   public final MainActivity activity;
   public final int generation;
   public final Answer spot;
   public final LongBox stateVersion;
   public final Long checkedAt;

   public NetworkSpotSaver(MainActivity activity, int generation, Answer spot, LongBox stateVersion, Long checkedAt) {
      this.activity = activity;
      this.generation = generation;
      this.spot = spot;
      this.stateVersion = stateVersion;
      this.checkedAt = checkedAt;
   }

   @Override
   public final void run() {
      try {
         MainActivity activity = this.activity;
         int generation = this.generation;
         Answer spot = this.spot;
         LongBox stateVersion = this.stateVersion;
         Long checkedAt = this.checkedAt;
         // Cleared before any other check, so a new check can start even when this result is
         // discarded.
         activity.spotCheckPending = false;
         if (!activity.isFinishing() && !activity.isDestroyed()
            && activity.foreground
            && generation == activity.spotGeneration
            && spot != null) {
            String state = ConnectionService.state;
            long version = ConnectionService.stateVersion;
            // Saved only while disconnected, and only if the connection state has not changed
            // since the check began; stateVersion holds the version captured at that time.
            if (state.equals("disconnected") && version == stateVersion.value) {
               activity.spotCheckedAt = checkedAt;
               // When the spot equals the stored one, the preference write and the UI refresh are
               // both skipped.
               if (!spot.equals(activity.networkSpot)) {
                  activity.networkSpot = spot;
                  SharedPreferences.Editor editor = prefs.AppPreferences.getPrefs(activity).edit();
                  // "ip" is always written; "country" and "lat"/"lon" only when present.
                  JSONObject json = new JSONObject().put("ip", spot.ip);
                  String country = spot.country;
                  if (country != null) {
                     json.put("country", country);
                  }

                  MapSpot coords = spot.spot;
                  if (coords != null) {
                     json.put("lat", coords.lat);
                     json.put("lon", coords.lon);
                  }

                  String serialized = json.toString();
                  Intrinsics.checkNotNullExpressionValue(serialized, "toString(...)");
                  // apply() commits to disk asynchronously and does not block this thread.
                  editor.putString("network_spot", serialized).apply();
                  activity.updateConnectionState(false);
               }
            }
         }
      } catch (JSONException e) {
         // Runnable.run cannot declare JSONException, so it is rethrown unchecked.
         throw sneakyThrow(e);
      }
   }

   // Rethrows a checked exception unchanged without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at runtime. The RuntimeException return type only lets callers
      // write "throw sneakyThrow(e)".
      throw (T) thrown;
   }
}
