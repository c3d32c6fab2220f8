/*
 * Static helpers that read and change ConnectionService's shared static fields (state, lastStatus,
 * activeLocation, instance) and the app preferences. checkProcessExit looks at why the process
 * last ended, then either calls resumeConnection or clears the stored resume_location and
 * resume_boot. resumeConnection starts the service with a CONNECT intent only after checking the
 * state, the stored location, the boot count and VPN permission. setStatus and setError replace
 * lastStatus, which describeState turns into localized text for the UI.
 */
package app.ui

import android.content.Context
import android.util.Log
import app.ui.EndpointHelper.Companion.prefsInstance
import com.talvenia.app.ConnectionService

object ResumeHelper {

    /**
     * Reads the Always-On and lockdown switches from the preferences.
     */
    @JvmStatic fun loadAlwaysOnState(context: Context): ManagedState {
        val prefs = prefsInstance.getPrefs(context)
        // Both switches read as false when never stored.
        return ManagedState(
            prefs.getBoolean("always_on", false),
            prefs.getBoolean("always_on_lockdown", false)
        )
    }

    // A short English description of a failure.
    @JvmStatic fun describeError(e: Exception): String {
        (e as? ServerException)?.let { return "${it.status} ${it.errorName}".trim() }
        (e as? WrappedIoException)?.let { return "account service: ${it.cause?.javaClass?.simpleName}" }
        // Reached only when neither cast matched. A ServerException with status 503 and a blank
        // errorName would already have returned "503" above, after trim.
        return e.javaClass.simpleName
    }

    @JvmStatic fun describeState(context: Context, status: Message): String {
        val code = status.id
        // An attached error wins over the status code.
        status.error?.let { return VpnUtils.errorMessage(context, it) }
        // Code 0 with no error yields "", which the feedback listener reports as "disconnected".
        if (code == 0) return ""
        val names = prefsInstance.getPrefs(context).getString("location_names", null)
        // Each place is passed through displayName with the stored "location_names" string, which
        // may be null, and the results become the format arguments of the localized string.
        val translated = status.places
            .map { EndpointHelper.displayName(names, it as String) }
            .toTypedArray()
        return VpnUtils.getLocalizedString(context, code, *translated)
    }

    // The active location while connected, the one being connected to while connecting.
    @JvmStatic fun currentLocation(): String {
        val state = ConnectionService.state
        if (state == "connected") return ConnectionService.activeLocation
        if (state == "connecting") {
            ConnectionService.instance?.connectingLocation?.let { return it }
        }
        // Also reached while connecting when there is no service instance or no connecting
        // location.
        return ""
    }

    /**
     * Returns true only when the start request was handed to the system without throwing. Every
     * skipped case returns false.
     */
    @JvmStatic fun resumeConnection(context: Context, why: String, ignoreAckedReboot: Boolean): Boolean {
        // Only when nothing's up or under way.
        if (ConnectionService.state != "disconnected") {
            Log.i("TalveNia", "resume ($why) skipped: a connection is up or under way")
            return false
        }
        val location = getResumeLocation(context) ?: return false
        val prefs = prefsInstance.getPrefs(context)
        // BOOT_COUNT falls back to -1 when unavailable. The boot >= 0 test below then disables the
        // same-boot check.
        val boot = android.provider.Settings.Global.getInt(
            context.contentResolver, android.provider.Settings.Global.BOOT_COUNT, -1)
        // The default of -2 keeps a missing resume_boot from matching any real count. For example,
        // boot 7 with a stored 7 clears both keys and gives up for good.
        if (ignoreAckedReboot && boot >= 0 && prefs.getInt("resume_boot", -2) == boot) {
            Log.i("TalveNia", "resume ($why) skipped: same boot (opened after a Force stop)")
            prefs.edit().remove("resume_location").remove("resume_boot").apply()
            return false
        }
        // A non-null intent from prepare means the user's VPN consent is still needed.
        if (android.net.VpnService.prepare(context) != null) {
            // VPN permission not granted — the OS won't give us the tun without it.
            Log.i("TalveNia", "resume ($why) skipped: no VPN permission")
            return false
        }
        Log.i("TalveNia", "resume ($why)")
        return try {
            // Any exception from starting the foreground service is caught, logged by class name
            // and turned into false.
            context.startForegroundService(
                android.content.Intent(context, ConnectionService::class.java)
                    .setAction("CONNECT")
                    .putExtra("location", location)
                    .putExtra("resume", true)
            )
            true
        } catch (e: Exception) {
            Log.i("TalveNia", "resume ($why) not allowed: ${e.javaClass.simpleName}")
            false
        }
    }

    @JvmStatic fun checkProcessExit(context: Context) {
        // Acts only when disconnected, with a stored resume location, on API 30 or higher, where
        // exit reasons are available.
        if (ConnectionService.state != "disconnected"
            || getResumeLocation(context) == null || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) return
        // Takes the single most recent exit record for this package. Any failure gives null, and
        // nothing is done.
        val reason = try {
            (context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager)
                .getHistoricalProcessExitReasons(context.packageName, 0, 1)
                .firstOrNull()?.reason
        } catch (_: Exception) { null }
        // Ended by a crash, the system or an update: bring the connection back.
        if (reason != null && reason in setOf(
                android.app.ApplicationExitInfo.REASON_LOW_MEMORY,
                android.app.ApplicationExitInfo.REASON_ANR,
                android.app.ApplicationExitInfo.REASON_SIGNALED,
                android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
                android.app.ApplicationExitInfo.REASON_CRASH,
                android.app.ApplicationExitInfo.REASON_OTHER,
                android.app.ApplicationExitInfo.REASON_CRASH_NATIVE,
                android.app.ApplicationExitInfo.REASON_PACKAGE_UPDATED)) {
            // Passes false, so the same-boot check is skipped for these exit reasons.
            resumeConnection(context, "app ended: reason $reason", false)
        } else if (reason == android.app.ApplicationExitInfo.REASON_USER_STOPPED
            || reason == android.app.ApplicationExitInfo.REASON_USER_REQUESTED) {
            // Stopped by the customer: forget the pending resume.
            Log.i("TalveNia", "resume skipped: the app was stopped by the customer")
            // Any other or unknown reason leaves the stored resume keys as they are.
            prefsInstance.getPrefs(context).edit()
                .remove("resume_location")
                .remove("resume_boot")
                .apply()
        }
    }

    /**
     * A null result makes both resumeConnection and checkProcessExit stop early.
     */
    @JvmStatic fun getResumeLocation(context: Context): String? =
        prefsInstance.getPrefs(context).getString("resume_location", null)

    // A client error other than 429 won't go away by retrying; anything else might.
    @JvmStatic fun isRetryable(e: Exception): Boolean = when (e) {
        is ServerException -> e.status == 429 || e.status !in 400..499
        else -> true
    }

    @JvmStatic fun requestDisconnect(context: Context) {
        // Uses a plain startService with the DISCONNECT action.
        context.startService(
            android.content.Intent(context, ConnectionService::class.java).setAction("DISCONNECT"))
    }

    @JvmStatic fun setError(e: Exception) {
        val last = ConnectionService.lastStatus
        // Keeps the status id and places and attaches the exception. describeState will then show
        // the error text.
        ConnectionService.lastStatus = Message(last.id, e, last.places)
    }

    @JvmStatic fun setStatus(status: Int) {
        // Replaces any previous error, since the new status carries none.
        ConnectionService.lastStatus = Message(status, null, 4)
    }

    @JvmStatic fun reloadAlwaysOnState(context: Context): ManagedState {
        val service = ConnectionService.instance
        if (service != null) {
            // When the service is running, its current settings are re-applied if it has any. The
            // switches are then read back from the preferences.
            service.currentSettings()?.let { service.applySettings(it) }
        }
        return loadAlwaysOnState(context)
    }
}
