/*
 * Records one connection session event and turns it into a JSON object for reporting. The first
 * constructor stores all ten values as given. The second takes a bit mask and nulls each optional
 * argument whose bit is set before delegating to the first. toJson always writes the time and the
 * lowercased event type. It adds every other key only when its field is non-null, so a missing
 * value becomes an absent key rather than a JSON null.
 */
package app.ui;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class ConnectionEvent {
   public final ActionType action;
   public final ConnectSource cause;
   public final String code;
   public final Long duration;
   public final ErrorCategory error;
   public final String host;
   public final NetworkType network;
   public final String server;
   /**
    * Epoch milliseconds; toJson keeps only whole seconds of it.
    */
   public final long timestampMs;
   public final SessionEventType type;

   public ConnectionEvent(long timestampMs, SessionEventType type, ConnectSource cause, ActionType action, String code, ErrorCategory error, Long duration, String host, String server, NetworkType network) {
      this.timestampMs = timestampMs;
      this.type = type;
      this.cause = cause;
      this.action = action;
      this.code = code;
      this.error = error;
      this.duration = duration;
      this.host = host;
      this.server = server;
      this.network = network;
   }

   /**
    * Bits map as 4 cause, 8 action, 16 code, 32 error, 64 duration, 128 host, 256 server and 512
    * network. No bit touches timestampMs or type, so those are always kept. For example, defaults
    * = 12 (4 | 8) drops cause and action and keeps the rest.
    */
   public ConnectionEvent(long timestampMs, SessionEventType type, ConnectSource cause, ActionType action, String code, ErrorCategory error, Long duration, String host, String server, NetworkType network, int defaults) {
      this(timestampMs, type,
         (defaults & 4) != 0 ? null : cause,
         (defaults & 8) != 0 ? null : action,
         (defaults & 16) != 0 ? null : code,
         (defaults & 32) != 0 ? null : error,
         (defaults & 64) != 0 ? null : duration,
         (defaults & 128) != 0 ? null : host,
         (defaults & 256) != 0 ? null : server,
         (defaults & 512) != 0 ? null : network);
   }

   public final JSONObject toJson() throws JSONException {
      JSONObject json = new JSONObject();
      ArrayList events = EventBatcher.retryDelays;
      // floorDiv rounds toward negative infinity, so 1500 ms gives second 1 and -1 ms gives second
      // -1, not 0. Instant.toString then renders ISO-8601 in UTC with no fractional part.
      Instant instant = Instant.ofEpochSecond(Math.floorDiv(this.timestampMs, 1000L));
      String at = instant.toString();
      Intrinsics.checkNotNullExpressionValue(at, "toString(...)");
      json.put("at", at);
      String event = this.type.name();
      // Locale.ROOT keeps the lowercased keys the same on every device locale; a Turkish locale,
      // for example, would otherwise change how "I" lowercases.
      Locale locale = Locale.ROOT;
      event = event.toLowerCase(locale);
      Intrinsics.checkNotNullExpressionValue(event, "toLowerCase(...)");
      json.put("event", event);
      ConnectSource cause = this.cause;
      if (cause != null) {
         String origin = cause.name().toLowerCase(locale);
         Intrinsics.checkNotNullExpressionValue(origin, "toLowerCase(...)");
         json.put("origin", origin);
      }

      ActionType action = this.action;
      if (action != null) {
         // OTHER is treated like a missing action, so no "stage" key is written for it.
         if (action == ActionType.OTHER) {
            action = null;
         }

         if (action != null) {
            String stage = action.name().toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(stage, "toLowerCase(...)");
            json.put("stage", stage);
         }
      }

      String code = this.code;
      if (code != null) {
         json.put("code", code);
      }

      ErrorCategory error = this.error;
      if (error != null) {
         json.put("reason", error.key());
      }

      Long duration = this.duration;
      if (duration != null) {
         // Clamped to the range 0 to 100000000, so -5 is written as 0 and 200000000 as 100000000.
         json.put("ms", RangesKt.coerceIn(duration.longValue(), 0L, 100000000L));
      }

      String host = this.host;
      if (host != null) {
         // The host value is written under the key "location".
         json.put("location", host);
      }

      String server = this.server;
      if (server != null) {
         json.put("server", server);
      }

      NetworkType network = this.network;
      if (network != null) {
         String net = network.name().toLowerCase(locale);
         Intrinsics.checkNotNullExpressionValue(net, "toLowerCase(...)");
         json.put("net", net);
      }

      return json;
   }
}
