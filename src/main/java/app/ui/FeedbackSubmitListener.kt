/*
 * Handles the feedback dialog's send tap. It checks the typed message and builds a one-line device
 * description and a snapshot of the connection from ConnectionService's static state and the
 * activity. It then switches the dialog into its sending state and hands the work to
 * FeedbackSender on the activity's background executor.
 */
package app.ui

import android.app.AlertDialog
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.talvenia.app.ConnectionService
import com.talvenia.app.MainActivity
import java.util.Locale
import kotlin.jvm.internal.Ref.BooleanRef

class FeedbackSubmitListener(val input: EditText, val activity: MainActivity, val sending: BooleanRef, val sendButton: Button, val cancelButton: Button, val dialog: AlertDialog, val errorText: TextView, val noteText: TextView, val errorBanner: LinearLayout) : View.OnClickListener {
  override fun onClick(v: View?) {
    val message = input.text.toString()
    // An invalid message ends the tap here, with no state change and nothing sent.
    if (!ReportBuilder.isMessageValid(message, true)) return
    val st = ConnectionService.state
    val release = Build.VERSION.RELEASE
    val manufacturer = Build.MANUFACTURER
    val model = Build.MODEL

    fun capitalizeWord(s: String?): String {
      val manufacturerRaw = s?.trim() ?: ""

      val capitalized = if (manufacturerRaw.isEmpty()) {
        ""
      } else {
        manufacturerRaw.replaceFirstChar {
          it.titlecase(Locale.ROOT)
        }
      }
      return capitalized
    }

    val manufacturerFinal = capitalizeWord(manufacturer)
    val modelRaw = model?.trim() ?: ""
    val modelFinal = modelRaw
    // The manufacturer is prefixed only when the model doesn't already start with it, ignoring
    // case: manufacturer "acme" with model "X1" gives "Acme X1", while model "ACME X1" is kept as
    // is.
    val modelToAppend = if ((manufacturerFinal.isEmpty()) || (modelRaw.startsWith(manufacturerFinal, ignoreCase = true))) {
      modelFinal
    } else {
      "$manufacturerFinal $modelRaw".trim()
    }

    val osPart = if (release.isNullOrBlank()) "Android" else "Android ${release.trim()}"

    // Empty parts are dropped, so with no release and no model this is just "Android".
    val hardwarePart = listOf(osPart, modelToAppend)
      .filter { str ->
        str.isNotEmpty()
      }
      .joinToString(separator = " · ")

    val chosenLocation = activity.loadChosenLocation()
    // The status is ConnectionService.state when connecting, connected or disconnecting; otherwise
    // it is "disconnected" if lastStatus describes to blank and "error" if not. The location is
    // the active one while connected, else the saved choice, else "Auto".
    val info = DetailsInfo(hardwarePart, VpnUtils.getAppLanguage(activity), if (st == "connecting" || st == "connected" || st == "disconnecting") st else if (ResumeHelper.describeState(activity, ConnectionService.lastStatus).isBlank()) "disconnected" else "error", if (st == "connected" && ConnectionService.activeLocation.isNotBlank()) activity.placeName(ConnectionService.activeLocation) else {
      if ((chosenLocation != null) && chosenLocation.isNotBlank()) activity.placeName(chosenLocation) else "Auto"
    }, ProtectionStats.isBlockAdsEnabled(activity))

    // The sending state is applied before FeedbackSender is queued, and FeedbackSender receives
    // the same flag, buttons and dialog.
    MainActivity.applySendingState(sending, sendButton, activity, input, cancelButton, dialog, true)
    activity.backgroundExecutor.execute(FeedbackSender(activity, message, info, dialog, errorText, noteText, errorBanner, sending, sendButton, input, cancelButton))
  }
}
