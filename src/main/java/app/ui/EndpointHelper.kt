/*
 * Keeps per-network connection history, the choice of settings file, cached location latencies and
 * the land grid, and provides the checks and network calls used to choose and reach a service
 * location. A connection result goes through recordAttempt into updateHistory, which takes the
 * companion-cached history, applies the change, prunes it and stores it as JSON in the settings
 * preferences. pickLocation later ranks locations from that history, fresh latencies and server
 * loads. Signed directory documents are checked by verifyDirectory through verifySigned. Service
 * origins are reached through httpRequest, fetchEndpoints and probeFastest, which cut off slow
 * exchanges with tasks on a shared scheduler. State in the companion is shared by every instance
 * in the process: the history is guarded by the companion's lock, and the land grid and
 * preferences file name are volatile and set once.
 */
package app.ui

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.util.Size
import com.talvenia.app.ConnectionService
import com.talvenia.app.R
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.time.LocalDate
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.random.Random

class EndpointHelper : SettingsStore, LandSource {

    /**
     * Loaded once and cached in the companion, so every instance shares the same history, under
     * the companion's lock.
     */
    fun history(context: Context): Map<String, NetworkUsage> = synchronized(Companion) {
        // Reads and writes of the cached history happen under the companion lock, so the first
        // caller parses the stored JSON once and later callers get that same map.
        var current = networkHistory
        if (current == null) {
            // A missing or unreadable stored value yields an empty map from parseHistory, so
            // callers never receive null.
            current = parseHistory(SETTINGS.preferences(context).getString("network_history_v1", null))
            networkHistory = current
        }
        current
    }

    // Only results seen on the network the attempt was made from are recorded
    fun recordAttempt(context: Context, attempt: ConnectAttempt?, outcome: Outcome) {
        // The network key is read again when the result arrives. If the device moved to another
        // network since the attempt began, the outcome is dropped rather than filed under the old
        // network.
        if (attempt != null && NetworkIdentity.INSTANCE.currentKey(context) == attempt.network) {
            updateHistory(context) { networks ->
                val network = networks[attempt.network]
                // The place's stored latency and its time are carried over unchanged, so recording
                // an outcome never erases a cached latency.
                val place = network?.places?.get(attempt.location)
                val results = (place?.results ?: emptyList()) + TimedOutcome(attempt.timestamp, outcome)
                // Map plus pair replaces any existing entry for this location, so the new results
                // list fully takes the place of the old one.
                val places = (network?.places ?: emptyMap()) +
                    (attempt.location to PlaceResult(results, place?.ms, place?.msAt))
                // The network's usedBytes is set to the attempt's timestamp in seconds, so
                // pruneHistory's descending sort on it keeps the most recently tried networks. The
                // attempt time also serves as "now" for pruning.
                pruneHistory(attempt.timestamp, networks + (attempt.network to NetworkUsage(attempt.timestamp, places)))
            }
        }
    }

    fun updateHistory(
        context: Context,
        update: (Map<String, NetworkUsage>) -> Map<String, NetworkUsage>,
    ) {
        // The lock is reentrant, so calling history() inside it is fine. Holding it across read,
        // update and store stops two concurrent updates from losing each other's change.
        synchronized(Companion) {
            val current = history(context)
            val updated = update(current)
            // Skipping an unchanged map avoids a needless preferences write. This relies on
            // structural equality of the maps and the classes they hold.
            if (updated == current) return
            networkHistory = updated
            // The in-memory cache is set before the asynchronous apply(), so readers in this
            // process see the new history at once, even before the write reaches disk.
            SETTINGS.preferences(context).edit().putString("network_history_v1", serializeHistory(updated)).apply()
        }
    }

    fun getPrefs(context: Context): SharedPreferences = preferences(context)

    fun preferences(context: Context): SharedPreferences {
        // This is double-checked locking on the volatile companion field. The file name, which may
        // need migratePreferences, is settled only once per process. Every later call reads the
        // cached name without locking.
        val name = preferencesName ?: synchronized(this) {
            preferencesName ?: migratePreferences(context).also { preferencesName = it }
        }
        // The same name is used for every instance because the cache lives in the companion.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    /**
     * Returns the parsed land grid from the raw resource, loading it at most once per process
     * while it succeeds.
     */
    fun loadLandData(context: Context): BitField? {
        val existing = land
        // Fast path without locking; land is volatile, so a grid stored by another thread is seen
        // fully built.
        if (existing != null) return existing
        synchronized(this) {
            var loaded = land
            if (loaded == null) {
                // Any failure, whether opening, reading or parsing, yields null. Null is stored,
                // so the next call tries the load again instead of keeping a failure.
                loaded = try {
                    context.resources.openRawResource(R.raw.land).use { stream ->
                        VpnUtils.parseLandGrid(stream.readBytes())
                    }
                } catch (e: Exception) {
                    null
                }
                land = loaded
            }
            return loaded
        }
    }

    /**
     * Holds process-wide state and the stateless helpers. The named EndpointHelper instances all
     * share the same companion-held history, land grid and file name.
     */
    companion object {
        @Volatile
        var land: BitField? = null

        /**
         * Not volatile. It is only touched inside synchronized(Companion) in history() and
         * updateHistory().
         */
        var networkHistory: Map<String, NetworkUsage>? = null

        /**
         * Holds the settings file name chosen by migratePreferences: either the new file or, after
         * a failed move, the old one.
         */
        @Volatile
        var preferencesName: String? = null

        @JvmField val prefsInstance = EndpointHelper()
        @JvmField val settings = EndpointHelper()
        val COMMON = EndpointHelper()
        @JvmField val landLoader = EndpointHelper()
        @JvmField val landDataInstance = EndpointHelper()
        val HISTORY = EndpointHelper()
        val SETTINGS = EndpointHelper()
        @JvmField val storageInstance = EndpointHelper()
        // The two places the widget and tile show other than a location: Auto, and Sign in.
        @JvmField val AUTO: StatusPlace = object : StatusPlace {}
        @JvmField val trialPlan: Plan = object : Plan {}
        @JvmField val SIGN_IN: StatusPlace = object : StatusPlace {}
        val BASE = EndpointHelper()

        // Scales a duration by a random factor in 0.8..1.2
        @JvmStatic fun scaleWithJitter(value: Long): Long {
            // The factor is uniform in 0.8 up to (not including) 1.2, then rounded. For example,
            // 1000 becomes a value from 800 to 1200.
            return ((Random.nextDouble() * 0.4 + 0.8) * value).roundToLong()
        }

        // Copies settings from the old preferences file once; returns the file to use
        fun migratePreferences(context: Context): String {
            // Reads a snapshot of every entry in the new file, to see whether the move already
            // happened and which keys it already holds.
            val current = context.getSharedPreferences("rantau_preferences", Context.MODE_PRIVATE).all
            val moved = run {
                // The flag is stored only together with the moved values in one commit. Once it is
                // true, later starts skip straight to deleting the old file.
                if (current["moved_from_previous_file"] != true) {
                    // Null values are dropped so they cannot trip the type check below.
                    val previous = context.getSharedPreferences("astra_preferences", Context.MODE_PRIVATE).all
                        .filterValues { it != null }
                    // With nothing to move, the old file is deleted and the new one is used
                    // without writing the flag. Later starts then find the old file empty again
                    // and take this branch once more.
                    if (previous.isEmpty()) {
                        try {
                            // Deletion errors are ignored because the result does not depend on
                            // the old file being gone.
                            context.deleteSharedPreferences("astra_preferences")
                        } catch (e: Exception) {
                        }
                        return@run true
                    }
                    // Keys already present in the new file win. Only keys the new file lacks are
                    // copied, so newer settings are never overwritten by old ones.
                    val missing = previous.filterKeys { !current.containsKey(it) }
                    val toWrite = missing + ("moved_from_previous_file" to true)
                    val editor = context.getSharedPreferences("rantau_preferences", Context.MODE_PRIVATE).edit()
                    // A value of a type preferences cannot store aborts the whole move before
                    // commit(), so nothing is written and the old file stays in use.
                    val committed = run {
                        for ((key, value) in toWrite) {
                            when (value) {
                                is String -> editor.putString(key, value)
                                is Int -> editor.putInt(key, value)
                                is Long -> editor.putLong(key, value)
                                is Float -> editor.putFloat(key, value)
                                is Boolean -> editor.putBoolean(key, value)
                                is Set<*> -> editor.putStringSet(key, value.filterIsInstance<String>().toSet())
                                else -> return@run false
                            }
                        }
                        // commit() writes synchronously and reports success, which the checks
                        // below need. apply() would return before the data is on disk.
                        editor.commit()
                    }
                    if (!committed) return@run false
                    // Re-reads the file to confirm that both the flag and every copied value
                    // actually landed before the old file is deleted.
                    val after = context.getSharedPreferences("rantau_preferences", Context.MODE_PRIVATE).all
                    if (after["moved_from_previous_file"] != true) return@run false
                    // One mismatched value counts as a failed move, so the old file is kept and
                    // the move is retried on the next start.
                    if (missing.any { (key, value) -> after[key] != value }) return@run false
                }
                try {
                    // Reached when the flag was already set or after a verified copy; the old file
                    // is no longer needed.
                    context.deleteSharedPreferences("astra_preferences")
                } catch (e: Exception) {
                }
                true
            }
            // The new file is used only after a verified move. Otherwise the old file stays in use
            // so no setting is lost.
            if (moved) {
                return "rantau_preferences"
            }
            Log.i("VpnApp", "settings move failed; tried again on the next start")
            return "astra_preferences"
        }

        // Checks a P-256 ECDSA signature over the label-prefixed payload and returns the payload
        fun verifySigned(publicKey: String, label: String, signed: JSONObject): JSONObject {
            // Decodes the signed bytes first. The signature covers these exact bytes, not any
            // re-encoded JSON.
            val payload = Base64.getDecoder().decode(signed.getString("payload"))
            // The key arrives as base64 of an X.509 SubjectPublicKeyInfo encoding. A non-EC key
            // makes the cast below throw.
            val key = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))
            // Builds the reference parameters of the named curve and compares every field. Any EC
            // key on another curve is rejected before it is used for verification.
            val parameters = AlgorithmParameters.getInstance("EC")
            parameters.init(ECGenParameterSpec("secp256r1"))
            val expected = parameters.getParameterSpec(ECParameterSpec::class.java)
            val params = (key as ECPublicKey).params
            require(
                params.curve == expected.curve &&
                    params.generator == expected.generator &&
                    params.order == expected.order &&
                    params.cofactor == expected.cofactor,
            )
            // SHA-256 with ECDSA. The signature is expected in the DER form the JDK verifier
            // reads.
            val verifier = Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(key)
            // Prepends a context string that includes the label, so a signature made for the
            // authority section does not verify as a directory, and the reverse.
            verifier.update("rantau-api-$label-v1\n".toByteArray(Charsets.UTF_8))
            verifier.update(payload)
            // A bad signature makes require throw IllegalArgumentException. A malformed one may
            // make the verifier throw instead; either way nothing is returned.
            require(verifier.verify(Base64.getDecoder().decode(signed.getString("signature"))))
            // The returned object is parsed from the verified bytes only, never from unverified
            // fields of the envelope.
            return JSONObject(String(payload, Charsets.UTF_8))
        }

        @JvmStatic fun isPlausibleToken(value: String): Boolean {
            val length = value.length
            return 12 <= length && length < 129
        }

        // Keeps a week of results (last 6 per place), day-old latencies and the 16 most recently used networks
        @JvmStatic fun pruneHistory(now: Long, networks: Map<String, NetworkUsage>): Map<String, NetworkUsage> {
            // Timestamps here are in seconds: 604800 is seven days and 86400 is one day. Example:
            // at now=1,000,000, a result at 390,000 (610,000 s old) is dropped. A latency measured
            // at 950,000 (50,000 s old) is kept.
            return networks.mapNotNull { (key, network) ->
                val places = network.places.mapNotNull { (place, history) ->
                    val recent = history.results
                        .filter { now - it.at <= 604800L }
                        .sortedWith(compareBy<TimedOutcome> { it.at })
                        .takeLast(6)
                    // Sorting by time before takeLast(6) makes the six newest results survive,
                    // whatever order they were stored in.
                    val latencyMs = history.ms
                    val latencyAt = history.msAt
                    // The latency and its time are kept or dropped as a pair, matching what
                    // serializeHistory writes.
                    val fresh = latencyAt != null && latencyMs != null && now - latencyAt <= 86400L
                    val keptMs = if (fresh) latencyMs else null
                    val kept = PlaceResult(recent, keptMs, if (fresh) latencyAt else null)
                    // A place with neither recent results nor a fresh latency is removed entirely.
                    if (recent.isNotEmpty() || keptMs != null) place to kept else null
                }.toMap()
                // A network left with no places is removed. The remaining ones are ordered by
                // usedBytes, largest first, and cut to 16.
                if (places.isNotEmpty()) key to NetworkUsage(network.usedBytes, places) else null
            }.sortedWith(compareByDescending<Pair<String, NetworkUsage>> { it.second.usedBytes })
                .take(16)
                .toMap()
        }

        // Starts attempts one after another (faster when one fails or times out) and returns the first that succeeds
        @JvmStatic fun probeFastest(count: Int, config: TimingConfig, attempt: RaceAttempt): Int? {
            // Every attempt runs on the shared cached executor. The caller's thread only
            // coordinates.
            val executor = ApiClient.CACHED_EXECUTOR
            // With nothing to try there is no winner.
            if (count <= 0) {
                return null
            }
            // A hard six-second cap on the whole race, measured with the monotonic clock in
            // nanoseconds.
            val deadline = System.nanoTime() + 6000000000L
            // Attempts report (index, succeeded) here. This queue is the only channel from the
            // workers back to this loop.
            val queue = LinkedBlockingQueue<Pair<Int, Boolean>>()
            val handles = ArrayList<CloseOnce>(count)
            // Per-attempt launch time and an "awaiting result" flag, indexed by launch order. Both
            // are touched only by the coordinating thread.
            val startedAt = LongArray(count)
            val pending = BooleanArray(count)
            var lastLaunch = 0L

            // Starts the next attempt at index handles.size. If the executor refuses it, that
            // counts as an immediate failure report.
            fun launch() {
                val index = handles.size
                val handle = CloseOnce()
                handles.add(handle)
                lastLaunch = System.nanoTime()
                startedAt[index] = lastLaunch
                pending[index] = true
                try {
                    executor.execute(AttemptRunner(handle, attempt, index, queue))
                } catch (e: RejectedExecutionException) {
                    queue.add(index to false)
                }
            }

            var winner: Int? = null
            try {
                // The first attempt starts at once. Later ones start on a 500 ms stagger, or
                // sooner when one fails or stalls.
                launch()
                // Each failure or stall earns a credit, which lets the next attempt launch without
                // waiting for the 500 ms stagger.
                var credits = 0
                while (winner == null) {
                    val now = System.nanoTime()
                    if (now >= deadline) break
                    for (i in 0 until handles.size) {
                        // An attempt silent for 3 s is closed and treated as failed. A result it
                        // sends later is ignored because pending is already false.
                        if (pending[i] && now - startedAt[i] >= 3000000000L) {
                            pending[i] = false
                            handles[i].close()
                            credits++
                        }
                    }
                    // Example with count=3: attempt 0 fails at 100 ms, earning a credit, so
                    // attempt 1 launches at once. If 1 stays silent, attempt 2 launches at 600 ms,
                    // 500 ms after attempt 1.
                    if (handles.size < count && (credits > 0 || now - lastLaunch >= 500000000L)) {
                        if (credits > 0) credits--
                        launch()
                        continue
                    }
                    // Gives up early once every attempt has launched and none is still awaiting a
                    // result.
                    if (handles.size == count && (0 until count).none { pending[it] }) break
                    // Sleeps until the earliest of: the next stagger launch, the 3 s stall limit
                    // of any pending attempt, or the overall deadline.
                    var wake = if (handles.size < count) min(deadline, 500000000L + lastLaunch) else deadline
                    for (i in 0 until handles.size) {
                        if (pending[i]) {
                            wake = min(wake, 3000000000L + startedAt[i])
                        }
                    }
                    // A null from the poll means a timer came due. The loop then rechecks stalls
                    // and launches.
                    val result = queue.poll(max(0L, wake - now), TimeUnit.NANOSECONDS)
                    if (result != null) {
                        val (index, ok) = result
                        // Reports from attempts already closed as stalled are dropped here.
                        if (pending[index]) {
                            pending[index] = false
                            // The first success wins. Setting winner ends the loop and spares its
                            // handle from closing.
                            if (ok) {
                                winner = index
                                continue
                            }
                            // A failure grants a credit, so a replacement launches on the next
                            // pass.
                            credits++
                        }
                    }
                }
                return winner
            } finally {
                // Every attempt other than the winner is closed, including those still running.
                // This happens on normal return and on exceptions alike.
                handles.forEachIndexed { index, handle ->
                    if (winner == null || index != winner) {
                        handle.close()
                    }
                }
            }
        }

        @JvmStatic fun cachedLatencies(context: Context): Map<String, Int> {
            // Returns an empty map when no fresh snapshot exists for the current network and boot.
            return (readLatencies(context, currentNetworkId(context))?.values as Map<String, Int>?) ?: emptyMap()
        }

        // Stored latencies count only for the same network and boot, and for five minutes
        fun readLatencies(context: Context, identity: NetworkPath?): LatencySnapshot? {
            val preferences = SETTINGS.preferences(context)
            // Removes an older latency key, so only the versioned key below is ever read.
            if (preferences.contains("location_latencies")) {
                preferences.edit().remove("location_latencies").apply()
            }
            // elapsedRealtime counts milliseconds since boot, so the five-minute window is
            // unaffected by wall-clock changes. This is why the boot count must match too.
            val stored = preferences.getString("physical_location_latencies_v1", null)
            val elapsed = SystemClock.elapsedRealtime()
            if (identity == null || stored == null) {
                return null
            }
            val json = try {
                JSONObject(stored)
            } catch (e: Exception) {
                return null
            }
            val at = json.optLong("at", -1L)
            // Rejects a wrong version, another network handle or boot, or a time that is in the
            // future or more than 300,000 ms (five minutes) old. Example: stored at 1,000,000 and
            // read at 1,350,000 is 350,000 ms old and ignored.
            if (json.optInt("version") != 1 ||
                json.optLong("network", -1L) != identity.network ||
                json.optInt("boot", -1) != identity.boot ||
                at < 0L || elapsed < at || elapsed - at > 300000L
            ) {
                return null
            }
            // The values are re-parsed from their string form, so a malformed values section
            // leaves the map empty instead of failing the whole read.
            val values = json.optJSONObject("values")?.toString()
            var parsed: Map<String, Int?> = emptyMap()
            val valuesJson = try {
                if (values == null) null else JSONObject(values)
            } catch (e: Exception) {
                null
            }
            if (valuesJson != null) {
                // optInt turns non-numeric entries into -1, and those become null along with zero
                // and negative values.
                parsed = valuesJson.keys().asSequence().associateWith { key ->
                    val value = valuesJson.optInt(key, -1)
                    if (value <= 0) null else value
                }
            }
            val latencies = LinkedHashMap<String, Int>()
            for ((key, value) in parsed) {
                // Only latencies from 1 to 5000 ms are accepted. For example 0, 6000 and -1 are
                // dropped.
                if (value != null && value in 1..5000) {
                    latencies[key] = value
                }
            }
            // at is returned so callers can tell how old the measurements are.
            return LatencySnapshot(latencies, at)
        }

        // Verifies the signed authority and directory; with a previous document, refuses rollbacks
        fun verifyDirectory(
            raw: String,
            now: Long = System.currentTimeMillis() / 1000,
            previous: String? = null,
            allowStale: Boolean = false,
        ): VerifiedDirectory {
            // Caps the whole document at 32768 UTF-8 bytes before any parsing.
            require(raw.toByteArray(Charsets.UTF_8).size <= 32768)
            val envelope = JSONObject(raw)
            // The authority section is signed with the built-in key and carries the keys allowed
            // to sign the directory.
            val authority = verifySigned(
                "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE9JStTGT9y+oajK5X98vV5cdY3ShMVh2O7D98UWGCGXJHi1x5bgjPmhjtx6StmIyZWMExM0aYKw366jC0eg/i4w==",
                "authority",
                envelope.getJSONObject("authority"),
            )
            // requireLong accepts only integral JSON numbers, so a version given as 1.0 or "1" is
            // rejected.
            require(requireLong("schema", authority) == 1L && requireLong("version", authority) > 0L)
            val signedDirectory = envelope.getJSONObject("directory")
            val unverified = String(Base64.getDecoder().decode(signedDirectory.getString("payload")), Charsets.UTF_8)
            // keyId is read from the payload before verification only to choose the key.
            // verifySigned then checks the same payload bytes, so a forged keyId cannot pass.
            val keyId = JSONObject(unverified).getString("keyId")
            // A keyId absent from the authority's key map throws, so the directory can only be
            // signed by a listed key.
            val directoryKey = authority.getJSONObject("keys").getString(keyId)
            val directory = verifySigned(directoryKey, "directory", signedDirectory)
            val issued = requireLong("issued", directory)
            val expires = requireLong("expires", directory)
            val authorityExpires = requireLong("expires", authority)
            // 2678400 s is 31 days. The directory must have a positive lifetime of at most that,
            // and must not outlive the authority that vouches for its key.
            require(
                requireLong("schema", directory) == 1L &&
                    requireLong("version", directory) > 0L &&
                    expires > issued &&
                    expires - issued <= 2678400L &&
                    expires <= authorityExpires,
            )
            if (!allowStale) {
                // Allows up to 300 s of clock skew on the issue time, and requires both documents
                // to be unexpired. Example: with now=1000, issued=1250 passes and issued=1301
                // fails.
                require(issued <= 300 + now && expires > now && authorityExpires > now)
            }
            val verified = VerifiedDirectory(envelope, authority, directory)
            // origins comes from the directory via VerifiedDirectory. Each entry is checked below,
            // so none is trusted as parsed.
            val origins = verified.origins as List<String>
            // Between 1 and 8 origins are allowed, with no duplicates.
            require(origins.size in 1..8 && origins.distinct().size == origins.size)
            for (origin in origins) {
                // Accepts only https with a lowercase letter-and-digit host, an optional port
                // without a leading zero and of up to five digits, and the exact path /v1.
                val pattern = Pattern.compile("https://[a-z0-9]+(?:[a-z0-9.-]*[a-z0-9])?(?::[1-9][0-9]{0,4})?/v1")
                require(pattern.matcher(origin).matches())
                val uri = URI(origin)
                val host = uri.host
                // The pattern allows ports up to 99999. The URI check narrows the port to 1..65535
                // and confirms that a host was actually parsed.
                require(host != null && !host.isBlank() && (uri.port == -1 || uri.port in 1..65535))
            }
            // Rollback check against the last accepted document. The previous one is re-verified
            // with allowStale, since it may have expired since it was stored.
            if (previous != null) {
                // Passing null as previous stops the recursion after one level.
                val older = verifyDirectory(previous, now, null, true)
                val sections = listOf(
                    Triple("authority", authority, older.authority),
                    Triple("directory", directory, older.directory),
                )
                for ((section, fresh, old) in sections) {
                    // A section's version must never decrease.
                    require(fresh.getLong("version") >= old.getLong("version"))
                    // At an equal version the signed payload must be byte-for-byte the same.
                    // Example: old directory version 5 and new version 5 with different contents
                    // is rejected; version 6 is accepted.
                    require(
                        fresh.getLong("version") != old.getLong("version") ||
                            envelope.getJSONObject(section).getString("payload") ==
                            older.envelope.getJSONObject(section).getString("payload"),
                    )
                }
            }
            return verified
        }

        fun requireLong(key: String, json: JSONObject): Long {
            val value = json.get(key)
            // JSONObject.get throws when the key is missing. Doubles and strings fail this
            // require, so every schema, version and time field must be a JSON integer.
            require(value is Int || value is Long)
            return (value as Number).toLong()
        }

        @JvmStatic fun compositeKey(first: String, second: String): String {
            // Example: ("a", "b") gives "a|b". A "|" inside either part makes keys ambiguous.
            return first + "|" + second
        }

        fun secureStore(context: Context): SecureStore {
            // This is double-checked locking on SecureStore.instance with SecureStore.LOCK, so the
            // store is built at most once when all callers come through here.
            val existing = SecureStore.instance
            if (existing == null) {
                synchronized(SecureStore.LOCK) {
                    var store = SecureStore.instance
                    if (store == null) {
                        // Passes the older and the newer store definitions to
                        // VpnUtils.migrateVault and keeps the store it returns as the shared
                        // instance.
                        store = VpnUtils.migrateVault(
                            SecureStore(context, "astra_secure", "astra_storage_v1"),
                            SecureStore(context, "rantau_secure", "rantau_storage_v1"),
                        ) { true }
                        SecureStore.instance = store
                    }
                    return store
                }
            }
            return existing
        }

        // Ranks available locations by load tier, then by a score from latency and recent failures;
        // stays on the current location unless the best one is clearly better
        fun pickLocation(
            locations: List<Pair<String, Boolean>>,
            latencies: Map<String, Int?>,
            current: String? = null,
            excluded: Set<String> = emptySet(),
            loads: Map<String, Int?> = emptyMap(),
            history: NetworkUsage? = null,
        ): String? {
            // History times are in seconds, so now is taken in seconds to match.
            val now = System.currentTimeMillis() / 1000
            // Unavailable and excluded locations are removed first, and the list's original order
            // is kept as a tiebreak.
            val candidates = locations
                .filter { (id, available) -> available && !excluded.contains(id) }
                .map { (id, _) -> Candidate(id, latencies[id], loads[id]) }
            // index is the position among the remaining candidates. It breaks ties when tier and
            // score are equal.
            val ranked = candidates.mapIndexed { index, candidate ->
                val place = history?.places?.get(candidate.id)
                var latency: Int? = place?.ms
                val latencyAt = place?.msAt
                // A cached latency counts only if it is less than one day old. A latency measured
                // just now, passed in latencies, always overrides it.
                if (latency == null || latencyAt == null || now - latencyAt > 86400L) {
                    latency = null
                }
                val measured = candidate.ms
                if (measured != null) {
                    latency = measured
                }
                val results = (place?.results ?: emptyList())
                    .filter { now - it.at <= 604800L }
                    .sortedWith(compareBy<TimedOutcome> { it.at })
                // Failures are counted only after the last success and within three days (259200
                // s). A success resets the count.
                val lastOk = results.indexOfLast { it.outcome == Outcome.OK }
                // With no success at all, indexOfLast gives -1, so drop(0) counts every recent
                // failure.
                val failures = results.drop(lastOk + 1)
                    .count { it.outcome != Outcome.OK && now - it.at <= 259200L }
                val lastWasOk = results.lastOrNull()?.outcome == Outcome.OK
                val load = candidate.load
                // Tier 2 is a full server (load of 100 or more). Tier 1 is two or more recent
                // failures. Tier ranks before score, so a slow healthy location beats a fast
                // failing one.
                val tier = if (load != null && load >= 100) 2 else if (failures >= 2) 1 else 0
                // Example: latency 120 ms, one failure and load 95 gives 120 + 300 + 100 = 520. An
                // unknown latency counts as 2000.
                var score = (latency ?: 2000) + (if (failures == 1) 300 else 0) +
                    (if (load != null && load >= 90) 100 else 0)
                // A last result of success cuts the score by a fifth, using integer math: 520
                // becomes 416.
                if (lastWasOk) {
                    score = score * 4 / 5
                }
                RankedLocation(candidate.id, index, tier, score)
            }
            // Sorted by tier, then score, then original order. An empty candidate list returns
            // null.
            val best = ranked
                .sortedWith(compareBy<RankedLocation>({ it.tier }, { it.score }, { it.order }))
                .firstOrNull() ?: return null
            // The current location is considered only if it is still a candidate. Otherwise the
            // best one is always returned.
            val currentRank = ranked.firstOrNull { it.id == current }
            // Switching happens across tiers right away. Within a tier it needs a real gain.
            if (currentRank != null && currentRank.tier == best.tier) {
                val gap = currentRank.score - best.score
                // The current location is kept when the gap is under 10 points or under 15% of its
                // score. Example: current 200 against best 180 gives gap 20, and 2000 < 3000, so
                // stay. Current 300 against 200 gives 10000 ≥ 4500, so switch.
                if (gap < 10 || gap * 100 < currentRank.score * 15) {
                    return currentRank.id
                }
            }
            return best.id
        }

        // A fixed service address of the code (https://203.0.113.x[:port]) gives way to the base that the
        // talvenia.api system property names (e.g. https://127.0.0.1:8443), when it is given.
        fun localAddress(url: String): String {
            // Without the property the URL is returned untouched.
            val setting = System.getProperty("talvenia.api") ?: return url
            // Only a matching prefix (scheme, host and optional port) is replaced. The rest of the
            // URL, such as /v1/status, is kept. Trailing slashes and "/v1" are removed from the
            // property first, so the path is not doubled.
            return url.replace(Regex("""^https://203\.0\.113\.\d+(:\d+)?""")) { setting.trim().trimEnd('/').removeSuffix("/v1") }
        }

        @JvmStatic fun normalizeServiceUrl(address: String): String {
            // The fixed-address rewrite happens before validation, so the replacement base must
            // also pass the checks below.
            val value = localAddress(address)
            val uri = try {
                URI(value.trim())
            } catch (e: Exception) {
                throw InvalidCodeException(R.string.error_service_address)
            }
            // The scheme comparison is exact, so an uppercase "HTTPS" is rejected.
            if (uri.scheme != "https") {
                throw InvalidCodeException(R.string.error_https)
            }
            // Credentials, a query or a fragment all make the address invalid, as does an input
            // with no parsable host.
            if (uri.userInfo == null && uri.query == null && uri.fragment == null) {
                val host = uri.host
                if (host != null && !host.isBlank()) {
                    return value.trim().trimEnd('/').removeSuffix("/v1") + "/v1"
                }
            }
            throw InvalidCodeException(R.string.error_service_address)
        }

        fun newAttempt(service: ConnectionService, location: String): ConnectAttempt? {
            // The attempt records the network it started on. recordAttempt later compares this key
            // with the current one.
            val network = NetworkIdentity.INSTANCE.currentKey(service)
            // A blank network key or location gives no attempt, and recordAttempt ignores a null
            // attempt.
            if (!network.isBlank() && !location.isBlank()) {
                return ConnectAttempt(network, location, System.currentTimeMillis() / 1000)
            }
            return null
        }

        @JvmStatic fun findBucketIndex(value: Long, edges: List<Long>): Int {
            // Returns the first bucket whose upper edge is at least the value. Example with edges
            // [10, 100]: 5 gives 0, 50 gives 1, 500 gives 2. Empty edges give 0.
            val index = edges.indexOfFirst { value <= it }
            if (index < 0) {
                return edges.size
            }
            return index
        }

        fun originsFor(base: String): List<String> {
            // Only this exact base expands to two origins. Any other base is used alone.
            if (base == "https://203.0.113.10/v1") {
                // When the system property is set, localAddress maps both fixed origins to the
                // same replacement, and distinct collapses them to a single origin.
                return listOf("https://203.0.113.10/v1", "https://203.0.113.11:8443/v1").map { localAddress(it) }.distinct()
            }
            return listOf(base)
        }

        // Locations offering vless-reality, as (id, available)
        fun parseLocations(array: JSONArray?): List<Pair<String, Boolean>> {
            if (array == null) {
                return emptyList()
            }
            // Entries that are not objects are skipped.
            val objects = (0 until array.length()).mapNotNull { array.optJSONObject(it) }
            // A location counts only if its protocols array lists "vless-reality" exactly. A
            // missing array excludes it.
            val reality = objects.filter { json ->
                val protocols = json.optJSONArray("protocols")
                protocols != null && (0 until protocols.length()).any { protocols.optString(it) == "vless-reality" }
            }
            // A missing id becomes "" and a missing available becomes false.
            return reality.map { it.optString("id") to it.optBoolean("available") }
        }

        @JvmStatic fun versionKey(): String {
            // Keeps up to three dot-separated numeric parts of up to six digits each. Input not
            // starting with a digit gives "0".
            return Regex("^\\d{1,6}(\\.\\d{1,6}){0,2}").find("0.1.61")?.value ?: "0"
        }

        fun currentNetworkHistory(wrapper: ContextWrapper): NetworkUsage? {
            // A blank key, meaning no usable network, gives no history.
            val key = NetworkIdentity.INSTANCE.currentKey(wrapper)
            if (key.isBlank()) {
                return null
            }
            return HISTORY.history(wrapper)[key]
        }

        // Identifies the active non-VPN internet network within this boot
        @JvmStatic fun currentNetworkId(context: Context): NetworkPath? {
            try {
                // Any failure while querying the system, including a denied setting read, is
                // swallowed, and the method returns null.
                val connectivity = context.getSystemService(ConnectivityManager::class.java)
                val network = connectivity?.activeNetwork
                val capabilities = if (network != null && connectivity != null) {
                    connectivity.getNetworkCapabilities(network)
                } else {
                    null
                }
                val handle = network?.networkHandle
                // The boot count is part of the identity, so a value stored during an earlier boot
                // never matches.
                val bootCount = Settings.Global.getInt(context.contentResolver, "boot_count", -1)
                val internet = capabilities != null &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                // Missing capabilities, a VPN transport, or the lack of NOT_VPN all count as VPN.
                // Measurements are then never taken over a tunnel.
                val vpn = capabilities == null ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                    !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                // A handle of 0 or less means no usable network.
                if (handle != null && handle > 0L && bootCount >= 0 && internet && !vpn) {
                    return NetworkPath(handle, bootCount)
                }
            } catch (e: Exception) {
            }
            return null
        }

        @JvmStatic fun formatEpochDay(millis: Long): String {
            // floorDiv rounds toward negative infinity, so -1 ms lands on epoch day -1, the day
            // before the epoch, not day 0. The text is the ISO year-month-day form of that UTC
            // day.
            return LocalDate.ofEpochDay(Math.floorDiv(millis, 86400000L)).toString()
        }

        fun schedule(delayMillis: Long, action: () -> Unit): ScheduledFuture<*> {
            // The returned future lets callers cancel the task. httpRequest and fetchEndpoints do
            // so when they finish in time.
            return ApiClient.SCHEDULER.schedule(Runnable { action() }, delayMillis, TimeUnit.MILLISECONDS)
        }

        fun parseHistory(stored: String?): Map<String, NetworkUsage> {
            // Null or unparsable input, or a version other than 1, falls through to an empty map.
            val json = try {
                if (stored == null) null else JSONObject(stored)
            } catch (e: Exception) {
                null
            }
            if (json != null && json.optInt("version") == 1) {
                val networks = json.optJSONObject("networks")
                if (networks != null) {
                    return networks.keys().asSequence().mapNotNull { key ->
                        val network = networks.optJSONObject(key) ?: return@mapNotNull null
                        val places = LinkedHashMap<String, PlaceResult>()
                        val placesJson = network.optJSONObject("places")
                        if (placesJson != null) {
                            for (place in placesJson.keys()) {
                                val placeJson = placesJson.optJSONObject(place) ?: continue
                                val results = ArrayList<TimedOutcome>()
                                val resultsJson = placeJson.optJSONArray("results")
                                if (resultsJson != null) {
                                    for (i in 0 until resultsJson.length()) {
                                        // Each result is a two-element array [time in seconds,
                                        // outcome code]. Malformed entries are skipped.
                                        val item = resultsJson.optJSONArray(i) ?: continue
                                        val code = item.opt(1)
                                        // Codes not matching any Outcome are skipped, so entries
                                        // with unknown codes are dropped instead of failing the
                                        // load.
                                        val outcome = Outcome.values().firstOrNull { it.code == code } ?: continue
                                        results.add(TimedOutcome(item.optLong(0), outcome))
                                    }
                                }
                                // A latency is restored only when both ms and msAt are present,
                                // the same pairing serializeHistory writes.
                                val ms = if (placeJson.has("ms") && placeJson.has("msAt")) placeJson.optInt("ms") else null
                                val msAt = if (ms != null) placeJson.optLong("msAt") else null
                                places[place] = PlaceResult(results, ms, msAt)
                            }
                        }
                        // A missing "used" reads as 0, which puts that network last when
                        // pruneHistory sorts by it.
                        key to NetworkUsage(network.optLong("used"), places)
                    }.toMap()
                }
            }
            return emptyMap()
        }

        fun serializeHistory(networks: Map<String, NetworkUsage>): String {
            // Writes the same version-1 layout that parseHistory reads.
            val json = JSONObject().put("version", 1)
            val networksJson = JSONObject()
            for ((key, network) in networks) {
                val networkJson = JSONObject().put("used", network.usedBytes)
                val placesJson = JSONObject()
                for ((place, history) in network.places) {
                    val placeJson = JSONObject()
                    val results = JSONArray()
                    val latencyAt = history.msAt
                    for (result in history.results) {
                        results.put(JSONArray().put(result.at).put(result.outcome.code))
                    }
                    placeJson.put("results", results)
                    val latencyMs = history.ms
                    // ms and msAt are written together or not at all.
                    if (latencyMs != null && latencyAt != null) {
                        placeJson.put("ms", latencyMs).put("msAt", latencyAt)
                    }
                    placesJson.put(place, placeJson)
                }
                networksJson.put(key, networkJson.put("places", placesJson))
            }
            return json.put("networks", networksJson).toString()
        }

        // Direct request (no proxy, no redirects) with a 12 s cap on the whole exchange
        @Throws(IOException::class)
        @JvmStatic fun httpRequest(url: String, method: String, body: JSONObject?, headers: Map<String, String>): HttpResponse {
            // Connects directly, with no proxy, so the request does not follow the system proxy
            // settings.
            val connection = URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            // Redirects are not followed, so a 3xx comes back as the status code.
            connection.instanceFollowRedirects = false
            for ((name, value) in headers) {
                connection.setRequestProperty(name, value)
            }
            // Connect and read timeouts limit single waits only. The 12 s watchdog disconnects the
            // connection to cap the total time, and the flag marks that it fired.
            val timedOut = AtomicBoolean(false)
            // Disconnecting from the watchdog thread makes blocked I/O on the calling thread fail,
            // so a slow server cannot keep the call open.
            val watchdog = schedule(12000L) {
                timedOut.set(true)
                connection.disconnect()
            }
            try {
                try {
                    if (body != null) {
                        val bytes = body.toString().toByteArray(Charsets.UTF_8)
                        connection.doOutput = true
                        connection.setFixedLengthStreamingMode(bytes.size)
                        connection.outputStream.use { it.write(bytes) }
                    }
                    val code = connection.responseCode
                    // For a non-2xx code the error body is read, so callers still get the server's
                    // JSON for failures.
                    val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                    // With no body stream, "{}" is used, so callers can always parse the text as
                    // JSON.
                    val text = if (stream == null) {
                        "{}"
                    } else {
                        BufferedReader(InputStreamReader(stream, Charsets.UTF_8), 8192).use { it.readText() }
                    }
                    // Even if the body arrives, a watchdog that already fired turns the result
                    // into a timeout.
                    if (timedOut.get()) {
                        throw SocketTimeoutException("No complete answer within " + 12000L + " ms")
                    }
                    return HttpResponse(code, connection.getHeaderFieldDate("Date", 0L), text)
                } catch (e: Exception) {
                    // Errors caused by the watchdog disconnect are reported as one
                    // SocketTimeoutException. Other errors pass through unchanged.
                    if (timedOut.get() && e !is SocketTimeoutException) {
                        throw SocketTimeoutException("No complete answer within " + 12000L + " ms")
                    }
                    throw e
                }
            } finally {
                // The watchdog is cancelled without interrupting it, and the connection is always
                // closed.
                watchdog.cancel(false)
                connection.disconnect()
            }
        }

        // Reads at most 32 KiB of /endpoints within the time limit; null on any failure
        fun fetchEndpoints(origin: String, timeoutMillis: Long): String? {
            val connection = URL(origin + "/endpoints").openConnection(Proxy.NO_PROXY) as HttpURLConnection
            // Each single connect or read waits at most 3 s and at least 1 ms, even when the
            // overall budget is larger or not positive.
            var timeout = min(timeoutMillis, 3000L).toInt()
            if (timeout < 1) {
                timeout = 1
            }
            connection.instanceFollowRedirects = false
            connection.connectTimeout = timeout
            connection.readTimeout = timeout
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            // The overall deadline in nanoseconds covers the whole body read. The watchdog
            // disconnects the connection at the same time limit.
            val deadline = 1000000L * timeoutMillis + System.nanoTime()
            // The scheduled disconnect makes a blocked read throw, and the catch turns that into
            // null.
            val watchdog = schedule(timeoutMillis) { connection.disconnect() }
            try {
                if (connection.responseCode != 200) {
                    return null
                }
                return connection.inputStream.use { input ->
                    val buffer = ByteArrayOutputStream()
                    val chunk = ByteArray(4096)
                    // Reads until one byte past the 32768-byte limit, so an oversized body can be
                    // told apart from one exactly at the limit.
                    while (buffer.size() <= 32768 && System.nanoTime() < deadline) {
                        // The read length is cut to what remains up to 32769, so the buffer never
                        // grows beyond that.
                        val read = input.read(chunk, 0, min(4096, 32769 - buffer.size()))
                        if (read < 0) break
                        buffer.write(chunk, 0, read)
                    }
                    // A body over 32768 bytes, or one still being read when the deadline passed,
                    // is discarded. Example: a 40000-byte reply stops at 32769 bytes and returns
                    // null.
                    if (buffer.size() <= 32768 && System.nanoTime() < deadline) buffer.toString("UTF-8") else null
                }
            } catch (e: Exception) {
                // Any error, including a non-200 status reached earlier, yields null and not an
                // exception.
                return null
            } finally {
                watchdog.cancel(false)
                connection.disconnect()
            }
        }

        @JvmStatic fun buildHeaders(token: String?, json: Boolean): Map<String, String> {
            return buildMap {
                if (json) {
                    put("Content-Type", "application/json")
                }
                // A null or blank token sends no Authorization header.
                if (token != null && !token.isBlank()) {
                    put("Authorization", "Bearer " + token)
                }
            }
        }

        fun loadsOf(objects: List<JSONObject>): Map<String, Int?> {
            return objects.associate { json ->
                val load = if (json.isNull("load")) {
                    null
                } else {
                    val value = json.optInt("load", -1)
                    // Only loads from 0 to 100 are accepted. A missing or non-numeric value
                    // becomes -1 and so unknown, and 150 is also unknown.
                    if (value >= 0 && value < 101) value else null
                }
                // A missing id becomes "". For duplicate ids, the last entry wins.
                json.optString("id") to load
            }
        }

        fun parseLoads(array: JSONArray?): Map<String, Int?> {
            if (array == null) {
                return emptyMap()
            }
            // Entries that are not objects are skipped before loads are read.
            return loadsOf((0 until array.length()).mapNotNull { array.optJSONObject(it) })
        }

        // Median of three TCP connect times; null unless most of them succeed
        fun measureTcpLatency(host: String, port: Int, keepGoing: () -> Boolean = { true }): Int? {
            // Rejects a blank host or a port outside 1..65535, and stops if the caller has already
            // asked to stop.
            if (host.isBlank() || port < 1 || port >= 65536 || !shouldContinue(keepGoing)) {
                return null
            }
            // The name is resolved once, so DNS time is not counted in the samples.
            val address = try {
                InetAddress.getByName(host)
            } catch (e: Exception) {
                return null
            }
            // The return inside the map exits measureTcpLatency itself, so cancelling between
            // samples stops at once.
            val samples = (1..3).map {
                if (!shouldContinue(keepGoing)) {
                    return null
                }
                try {
                    Socket().use { socket ->
                        val start = System.nanoTime()
                        // Each connect waits at most 2 s, so three samples take about 6 s at
                        // worst. Only the connect is timed, in whole milliseconds.
                        socket.connect(InetSocketAddress(address, port), 2000)
                        (System.nanoTime() - start) / 1000000
                    }
                } catch (e: Exception) {
                    null
                }
            }
            if (!shouldContinue(keepGoing)) {
                return null
            }
            val succeeded = samples.filterNotNull()
            // With three samples at least two must succeed. One success out of three returns null.
            if (succeeded.size <= samples.size / 2) {
                return null
            }
            val median = if (succeeded.isEmpty()) {
                null
            } else {
                val sorted = succeeded.sorted()
                val middle = sorted.size / 2
                // With two successes the median is their mean, truncated. Example: 40 and 90 give
                // 65. With three it is the middle value.
                if (sorted.size % 2 == 1) sorted[middle] else (sorted[middle] + sorted[middle - 1]) / 2
            }
            // A connect under 1 ms still reports 1, which keeps a measured latency always
            // positive.
            return median?.coerceIn(1L, Int.MAX_VALUE.toLong())?.toInt()
        }

        fun shouldContinue(keepGoing: () -> Boolean): Boolean {
            // Stops when the thread is interrupted, or when the caller's check returns false.
            return !Thread.currentThread().isInterrupted && keepGoing()
        }

        // Name from the names JSON, else built from the id's dash-separated parts without the first
        @JvmStatic fun displayName(names: String?, id: String): String {
            // A blank id has no name.
            if (id.isBlank()) {
                return ""
            }
            val json = try {
                // A null names value is turned into "", which fails to parse and skips to the
                // id-based name. So does any malformed names string.
                JSONObject(names ?: "")
            } catch (e: Exception) {
                null
            }
            if (json != null) {
                val name = json.optString(id)
                if (!name.isBlank()) {
                    return name
                }
            }
            // Example: "de-frankfurt-2" becomes "Frankfurt 2". An id without a dash, such as
            // "home", becomes "Home".
            val parts = id.split('-').filter { !it.isBlank() }
            // Empty parts from double dashes are dropped before the first part is removed.
            return (if (parts.size > 1) parts.drop(1) else parts)
                .joinToString(" ") { part -> part.replaceFirstChar { it.uppercase() } }
        }

        // Size closest to 1280x720, preferring 16:9 sizes up to 1920x1080
        fun pickPreviewSize(sizes: List<Size>): Size? {
            // A size fits when it is at most 1920x1080 and its width/height ratio is within 0.1 of
            // 16:9 (about 1.78). For example 1280x720 fits and 1440x1080 (1.33) does not.
            val fitting = sizes.filter {
                it.width <= 1920 && it.height <= 1080 &&
                    abs(it.width.toFloat() / it.height - 1280f / 720) < 0.1f
            }
            // Chooses by area nearest to 1280x720 (921600 pixels), using Long math to avoid
            // overflow. When nothing fits, all sizes compete, and an empty list gives null.
            return (if (fitting.isNotEmpty()) fitting else sizes)
                .minByOrNull { abs(it.width.toLong() * it.height - 1280L * 720) }
        }
    }
}
