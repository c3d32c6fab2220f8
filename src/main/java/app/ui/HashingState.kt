package app.ui

import java.io.File
import java.security.MessageDigest

/**
 * Each method casts md and root to its own types, so one instance serves either drawing or
 * hashing, never both.
 */
class HashingState {
    // The digest being fed, or the map transition under way when used for drawing.
    var md: Any? = null
    var length: Long = 0
    // The file being hashed, or the scene to show when used for drawing.
    var root: Any? = null

    /**
     * The map frame to draw at [now]: while a transition runs, the camera glides from
     * where it was with a cubic ease and the markers cross-fade.
     */
    fun interpolate(now: Long): MapFrame {
        // With no scene, the map draws the AWAY state.
        val s = root as MapScene? ?: VpnUtils.buildLocationState(
            ConnectionState.AWAY, null, null, null)

        // value is where the glide started, flag tells a glide to AWAY, timestamp is its start.
        val t = md as LatestValueHolder?
        val elapsed = if (t == null) Long.MAX_VALUE else now - t.timestamp
        val duration = if (t?.flag == true) 1600L else 1200L
        // A missing transition, a finished one, or a clock before its start gives the settled
        // frame and drops the transition.
        return if (t != null && elapsed < duration && elapsed >= 0) {
            val progress = (elapsed.toDouble() / duration).coerceIn(0.0, 1.0)
            // Example: progress 0.25 → 0.0625, 0.5 → 0.5, 0.75 → 0.9375.
            val eased = if (progress < 0.5) 4 * progress * progress * progress
                        else 1 - (-2 * progress + 2).let { it * it * it } / 2  // Cubic easeInOut
            val from = t.value as MapSpot
            val lat = from.lat + (s.camera.lat - from.lat) * eased
            // Takes the short way across ±180°. From 170 to -170, dlon = 20, not -340. The fix for
            // negatives is needed because % keeps the sign.
            val wrapped = (s.camera.lon - from.lon + 180) % 360
            val dlon = (if (wrapped < 0) wrapped + 360 else wrapped) - 180
            val lon = from.lon + dlon * eased
            val camera = MapSpot(lat, lon)

            // 0 until the last 450 ms, then up to 1. For 1200 ms it starts at 750.
            val fadeOut = ((elapsed - (duration - 450)).toDouble() / 450).coerceIn(0.0, 1.0)
            if (t.flag) {
                // Starts at 250 ms and is full at 850 ms.
                val fadeIn = ((elapsed - 250).toDouble() / 600).coerceIn(0.0, 1.0)
                MapFrame(camera, null, 0.0, s.green, fadeOut, s.dim, s.arcFrom, s.arcTo, fadeIn, false, true)
            } else {
                // The dim marker shows until the fade-out begins, with amber as the fallback.
                MapFrame(camera, s.amber, fadeOut, null, 0.0, if (fadeOut > 0) null else (s.dim ?: s.amber), null, null, 0.0, false, true)
            }
        } else {
            this.md = null
            MapFrame(s.camera, s.amber, 1.0, s.green, 1.0, s.dim, s.arcFrom, s.arcTo, 1.0, s.traffic, false)
        }
    }

    // Rehashes the whole file; a file that can't be read is deleted and the digest starts over.
    fun hashFile() {
        // Both the digest and the length restart, so earlier content never mixes in.
        val digest = (md as MessageDigest).apply { reset() }
        length = 0
        val file = root as File

        // A missing file or a directory leaves the empty-input digest and length 0.
        if (!file.isFile) return

        var bytes: Int
        try {
            file.inputStream().use { s ->
                val buf = ByteArray(65536)
                while (s.read(buf).also { bytes = it } >= 0) {
                    digest.update(buf, 0, bytes)
                    length += bytes
                }
            }
        } catch (_: Exception) {
            // Partial input is discarded, so hexDigest reports the empty-input digest.
            file.delete()
            digest.reset()
            length = 0
        }
    }

    /**
     * digest() resets its object, so a clone is finished and the running state is left intact.
     */
    fun hexDigest(): String =
        ((md as MessageDigest).clone() as MessageDigest).digest().joinToString("") {
            "%02x".format(it)
        }
}
