/*
 * Runs one of several activity callbacks, chosen by the kind fixed at construction. Each invoke
 * casts its argument to the type that kind expects, then either updates the activity's UI and
 * preferences or returns formatted text. Kinds 0, 2, 3 and 6 return Unit. Kinds 1, 4, 5 and 7
 * return strings, and so does the fallback for any other kind. An argument of the wrong type for
 * the kind throws ClassCastException.
 */
package app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Button
import com.talvenia.app.ConnectionService
import com.talvenia.app.MainActivity
import com.talvenia.app.R
import java.text.NumberFormat
import java.util.concurrent.RejectedExecutionException
import org.json.JSONObject
import prefs.AppPreferences

class MainActionHandler(val activity: MainActivity, val kind: Int) : (Any?) -> Any {
  override fun invoke(msg: Any?): Any {
    val a = activity
    return when (kind) {
      0 -> {
        val state = msg as UpdateState
        if (!a.isDestroyed) {
          val downloading = state as? DownloadProgress
          downloading?.let { ds ->
            a.dialog?.let { d -> if (!d.dismissOnly && d.dialog.isShowing) d.let { a.updateDownloadProgress(it, ds, false) } }
            a.footerText?.text = a.getString(R.string.update_downloading_percent, UpdateChecker.percent(ds.downloaded, ds.total))
          }
          // Acts only when download-in-progress flips, so pendingRefresh mirrors it. When
          // shouldDeferRefresh says so, the refresh is deferred by setting callbackPending
          // instead.
          if ((downloading != null) != a.pendingRefresh) {
            a.pendingRefresh = downloading != null
            if (a.signedIn) { if (a.shouldDeferRefresh()) a.callbackPending = true else a.refreshKeepingScroll() }
          }
          if (a.foreground && (state is FileEntry || state is FallbackEvent)) a.handleUpdateState()
        }
        Unit
      }
      1 -> {
        val value = msg as Float
        NumberFormat.getPercentInstance(VpnUtils.getLocale(a)).format(value).toString()
      }
      2 -> {
        val view = msg as Button
        val cm = a.getSystemService("clipboard") as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("WeChat ID", "example_support"))
        view.text = a.getString(R.string.wechat_id_copied)
        // After 2000 ms, MainUiTask with kind 0 runs on the same button.
        view.postDelayed(MainUiTask(view, a, 0), 2000)
        Unit
      }
      3 -> {
        val enable = msg as Boolean
        // Does nothing when the setting is unchanged. Otherwise it saves the setting and, if a
        // service instance exists, queues ServiceTask kind 2 on its executor.
        if (enable != ProtectionStats.isBlockAdsEnabled(a)) {
          AppPreferences.getPrefs(a).edit().putBoolean("block_ads", enable).apply()
          ConnectionService.instance?.let { service ->
            try {
              service.executor.execute(ServiceTask(2, service))
            } catch (e: RejectedExecutionException) {
              // the executor no longer accepts tasks
            }
          }
        }
        Unit
      }
      4 -> {
        val pair = msg as Pair<*, *>
        val total = (pair.second as LabelItem).let { it.startMillis + it.endMillis }
        (pair.first as String) + " " + a.formatBytes(total)
      }
      5 -> {
        val pair = msg as Pair<*, *>
        val resId = (pair.first as Number).toInt()
        val count = (pair.second as Number).toLong()
        a.getString(R.string.labeled_value, a.getString(resId), a.formatCount(count)).toString()
      }
      6 -> {
        val data = msg as JSONObject
        a.accountJson = null
        a.rebuildScreen(null)
        Unit
      }
      7 -> {
        val e = msg as Exception
        // A 404 ServerException gets its own message. Every other error goes through
        // VpnUtils.errorMessage, as does the argument for any kind not listed.
        if (e is ServerException && e.status == 404) a.getString(R.string.error_name_unsupported)
        else VpnUtils.errorMessage(a, e)
      }
      else -> VpnUtils.errorMessage(a, msg as Exception)
    }
  }
}
