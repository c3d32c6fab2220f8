/*
 * Finds, checks and rates app updates. fetchLatestInfo asks each base URL in turn for the Android
 * version record and hands the JSON to parseVersionInfo. The resulting UpdateInfo feeds
 * updateRequirement, apkFileName and percent. compareVersions orders versions against the built-in
 * APP_VERSION. The object holds no mutable state.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI
import java.net.URL
import java.util.regex.Pattern
import org.json.JSONObject

object UpdateChecker {
    const val CHECK_TIMEOUT_MS = 10_000
    private const val APP_VERSION = "0.1.61"

    private val versionPattern = Regex("""^\d{1,6}(\.\d{1,6}){0,4}$""")

    @JvmStatic fun resolveUrl(apiUrl: String, path: String): String =
        URI(EndpointHelper.localAddress(apiUrl).trim().trimEnd('/') + "/").resolve(path).toString()

    /** Returns the first valid version info served by the given API base URLs, tried in order. */
    @JvmStatic fun fetchLatestInfo(baseUrls: List<String>): UpdateInfo? {
        for (baseUrl in baseUrls) {
            try {
                // NO_PROXY bypasses any system proxy settings.
                val connection = URL(baseUrl.trimEnd('/') + "/app-versions?platform=android")
                    .openConnection(Proxy.NO_PROXY) as HttpURLConnection
                connection.connectTimeout = CHECK_TIMEOUT_MS
                connection.readTimeout = CHECK_TIMEOUT_MS
                // Redirects are not followed, so a 3xx gives a non-200 code and the next URL is
                // tried.
                connection.instanceFollowRedirects = false
                val info = try {
                    if (connection.responseCode != 200) {
                        null
                    } else {
                        val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                        parseVersionInfo(JSONObject(body))
                    }
                } finally {
                    // Runs even when reading or parsing throws.
                    connection.disconnect()
                }
                // A bad status, invalid fields or any exception moves on to the next URL; null
                // only after all have failed.
                if (info != null) return info
            } catch (error: Exception) {
                // Try the next URL.
            }
        }
        return null
    }

    /** Compares dotted version strings part by part; missing or non-numeric parts count as 0. */
    fun compareVersions(a: String, b: String): Int {
        // For example, 1.2 equals 1.2.0, 1.10 is greater than 1.9, and 1.x compares like 1.0.
        val left = a.split(".").map { it.toIntOrNull() ?: 0 }
        val right = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(left.size, right.size)) {
            val result = (left.getOrNull(i) ?: 0).compareTo(right.getOrNull(i) ?: 0)
            if (result != 0) return result
        }
        return 0
    }

    @JvmStatic fun openUrl(context: Context, url: String) {
        try {
            // NEW_TASK lets a non-activity context start the intent; any failure, such as no app
            // to handle it, is ignored.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (error: Exception) {
        }
    }

    fun parseVersionInfo(json: JSONObject): UpdateInfo? {
        val latest = json.optString("latest")
        val minimum = json.optString("minimum")
            .takeUnless { it.isBlank() || json.opt("minimum") == JSONObject.NULL }
        val url = json.optString("url")
        // Lowercasing lets uppercase hex pass the 64-digit check below.
        val sha256 = json.optString("sha256").lowercase()
        // A missing size gives 0, which fails the 1 to 500,000,000 range.
        val size = json.optLong("size", 0L)
        if (versionPattern.matches(latest) && (minimum == null || versionPattern.matches(minimum))) {
            // Only root-relative paths or https URLs are accepted.
            if (url.startsWith("/") || url.startsWith("https://")) {
                if (Pattern.compile("^[0-9a-f]{64}$").matcher(sha256).matches() && size in 1L..500_000_000L) {
                    return UpdateInfo(latest, minimum, url, sha256, size, json.optJSONObject("notes"))
                }
            }
        }
        return null
    }

    fun apkFileName(info: UpdateInfo): String {
        val apkName = "Rantau-VPN-" + info.latest + ".apk"
        // Appends the first 16 hex digits of the hash and .part, so two builds with the same
        // version name get different partial files.
        return apkName + "." + info.sha256.take(16) + ".part"
    }

    fun percent(downloaded: Long, total: Long): Int {
        // Avoids dividing by zero when the total is unknown.
        if (total <= 0L) return 0
        // Clamps before scaling: 250 of 1000 gives 25, and 1500 of 1000 gives 100.
        return (downloaded.coerceIn(0L, total) * 100 / total).toInt()
    }

    /**
     * The minimum check comes first, so a dismissal never hides a required update. With
     * APP_VERSION 0.1.61, minimum 0.2 gives REQUIRED. Otherwise latest 0.2 gives OPTIONAL, unless
     * 0.2 was dismissed and now is before dismissedUntil.
     */
    fun updateRequirement(info: UpdateInfo, dismissedVersion: String?, dismissedUntil: Long, now: Long): RequirementLevel {
        val minimum = info.minimum
        if (minimum != null && compareVersions(APP_VERSION, minimum) < 0) {
            return RequirementLevel.REQUIRED
        }
        if (compareVersions(info.latest, APP_VERSION) <= 0) {
            return RequirementLevel.NONE
        }
        if (dismissedVersion == info.latest && now < dismissedUntil) {
            return RequirementLevel.NONE
        }
        return RequirementLevel.OPTIONAL
    }
}
