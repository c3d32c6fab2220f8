package app.ui

import org.json.JSONObject

/** One app release as the update manifest describes it; sha256 is lowercase hex. */
data class UpdateInfo(
    @JvmField val latest: String,
    @JvmField val minimum: String?,
    @JvmField val url: String,
    @JvmField val sha256: String,
    @JvmField val size: Long,
    @JvmField val notes: JSONObject?,
)
