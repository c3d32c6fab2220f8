/*
 * Packs four unrelated one-argument behaviours into one callable, chosen by kind: applying a
 * widget tap, building the drawer's usage label, downloading an update APK, and reacting to edits
 * in a sign-in code field. The constructor slots hold the captured values, and invoke casts them
 * and arg to the types that kind expects, so a mismatched combination fails with
 * ClassCastException. The download branch does most of the work. It refreshes the release info
 * from the mirrors, prunes the cache directory and reuses a finished file only after re-verifying
 * it. Otherwise it resumes the partial file across mirrors with HTTP Range requests, hashing as it
 * appends, and renames it into place only once size and SHA-256 match. That branch blocks the
 * calling thread on network, disk and sleeps.
 */
package app.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.EditText
import com.talvenia.app.MainActivity
import com.talvenia.app.R
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import model.DownloadResult

/**
 * Several one-argument lambda bodies sharing one class; [kind] picks the body and
 * [first], [second] and [third] hold its captured values.
 */
class ActionHandler(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
) : (Any?) -> Any? {

    /**
     * Any kind other than 0, 1 or 2 falls through to the keystroke branch, which has no named
     * constant.
     */
    override fun invoke(arg: Any?): Any? = when (kind) {
        // first: Context, second: the look the widget showed, third: PendingResult -- apply a widget tap.
        KIND_WIDGET_APPLY -> {
            val context = first as Context
            val shown = second as ConnectionLook
            val pending = third as BroadcastReceiver.PendingResult
            val now = arg as StatusInput
            try {
                // A non-null result means the app has to be opened. Failing to start that activity
                // is only logged, so the tap still counts as handled.
                val launch = VpnHelper.quickToggle(context, shown, now)
                if (launch != null) try {
                    context.startActivity(VpnHelper.buildIntent(context, launch))
                } catch (e: Exception) {
                    Log.i("ExampleApp", "widget: app not opened: " + e.javaClass.simpleName)
                }
            } finally {
                // This sits in finally, so the widget refresh that receives the broadcast's
                // PendingResult is queued even when quickToggle throws.
                VpnHelper.runOffMain(context, RefreshCallback(pending, 2))
            }
            Unit
        }
        // first: MainActivity -- resolve the drawer's usage/expiry label.
        KIND_USAGE_SUFFIX -> {
            val activity = first as MainActivity
            val usage = second as UsageLine
            val expiry = third as String
            val bytes: Long = arg as Long
            // The ends flag picks between two label templates, and both take the formatted byte
            // count followed by the expiry text.
            activity.getString(
                if (usage.ends) R.string.usage_left_ends else R.string.usage_left_resets,
                activity.formatBytes(bytes),
                expiry,
            )
        }
        // first: release info, second: APK cache dir, third: MainActivity.
        KIND_UPDATE_DOWNLOAD -> {
            var info = first as UpdateInfo
            val dir = second as File
            val activity = third as MainActivity
            @Suppress("UNCHECKED_CAST")
            val progress = arg as (Long, Long) -> Unit
            // This early progress report uses the release info as it was passed in, before the
            // mirrors are asked for fresher info.
            var partial = File(dir, UpdateChecker.apkFileName(info)).length()
            // A partial larger than the release size is treated as empty here, so no misleading
            // progress above 100% is shown.
            if (partial > info.size) partial = 0
            if (partial > 0L) progress(partial, info.size)
            // Prefer release info from the mirrors when it is not older than the one given.
            val mirrors = activity.fetchServerList()
            val fresh = UpdateChecker.fetchLatestInfo(mirrors)
            // A result of 0 means the versions are equal, so an equal version from the mirrors
            // also replaces the given info, along with its URL, size and hash.
            if (fresh != null && UpdateChecker.compareVersions(fresh.latest, info.latest) >= 0) {
                info = fresh
            }
            val url = info.url
            val expectedSize = info.size
            // This URL is the source reported in the result when no mirror URL is recorded, for
            // example when a verified file was already on disk.
            val firstMirror = UpdateChecker.resolveUrl("https://203.0.113.1", url)
            val urlPath = try {
                URI(url).rawPath
            } catch (e: Exception) {
                null
            }
            // The same path on every mirror, without duplicates.
            val fallbacks = if (urlPath != null && urlPath.startsWith("/")) {
                // mapTo followed by distinct keeps the first occurrence in mirror order. Two
                // mirrors resolving to the same URL are therefore tried only once per round.
                mirrors.mapTo(ArrayList()) { UpdateChecker.resolveUrl(it, urlPath) }
                    .distinct()
            } else {
                emptyList()
            }
            val log = UpdateLog(5)
            val expected = info.sha256
            dir.mkdirs()
            // The final name comes from the version, so latest "2.1" gives Example-App-2.1.apk,
            // while the partial name comes from UpdateChecker.apkFileName.
            val target = File(dir, "Example-App-" + info.latest + ".apk")
            val partialPath = File(dir, UpdateChecker.apkFileName(info))
            // Remove everything in the cache except the final and the partial file.
            dir.listFiles()?.forEach {
                if (it.name != target.name && it.name != partialPath.name) it.delete()
            }
            var downloaded: DownloadResult? = null
            if (target.exists()) {
                // A full file from an earlier run is still on disk -- verify it
                // before trusting it.
                if (verifyExisting(target, expectedSize, expected)) {
                    downloaded = DownloadResult(target, null, 8)
                    progress(expectedSize, expectedSize)
                } else {
                    target.delete()
                }
            }
            if (downloaded == null) {
                // A partial already on disk allows one more try from the start.
                var restart = partialPath.length() in 1L..expectedSize
                // Each pass is one full attempt. It exits through break with downloaded set, or
                // through continue when the single restart is used.
                while (true) {
                    partialPath.parentFile?.mkdirs()
                    // A partial bigger than the final size cannot be resumed.
                    if (partialPath.length() > expectedSize) partialPath.delete()
                    val before = partialPath.length()
                    // Report the bytes already on disk before reconnecting.
                    if (before > 0L) progress(before, expectedSize)
                    val resumer = HashingState()
                    resumer.root = partialPath
                    resumer.md = MessageDigest.getInstance("SHA-256")
                    // Feeding the existing partial bytes into the digest lets newly appended bytes
                    // continue the same SHA-256. After this call, length is the count of bytes
                    // already hashed.
                    resumer.hashFile()
                    val partFile = resumer.root as File
                    val digest = resumer.md as MessageDigest
                    var attemptResult: DownloadResult? = null
                    // When the partial already has exactly the expected size, no network request
                    // is made and only the hash check below decides.
                    if (resumer.length != expectedSize) {
                        if (resumer.length > 0L) {
                            log.log("resuming at " + UpdateChecker.percent(resumer.length, expectedSize) + "%")
                        }
                        var reached = resumer.length
                        var failedRounds = 0
                        // A round walks every mirror once. Three consecutive rounds without any
                        // new bytes end the attempt, with a 2 second pause after the first and
                        // second.
                        rounds@ while (true) {
                            if (fallbacks.isNotEmpty()) {
                                var index = 0
                                var progressed = false
                                while (index < fallbacks.size) {
                                    val reachedBefore = reached
                                    // If the file on disk no longer matches the tracked count, it
                                    // is re-read so that the offset and digest describe the real
                                    // bytes.
                                    if (partialPath.length() != resumer.length) resumer.hashFile()
                                    if (resumer.length == expectedSize) {
                                        attemptResult = DownloadResult(fallbacks[index], resumer.hexDigest())
                                        break@rounds
                                    }
                                    val mirror = fallbacks[index]
                                    val offset = resumer.length
                                    val connection = try {
                                        URL(mirror).openConnection(Proxy.NO_PROXY) as HttpURLConnection
                                    } catch (e: Exception) {
                                        null
                                    }
                                    val completed = if (connection == null) {
                                        false
                                    } else {
                                        connection.connectTimeout = 15000
                                        connection.readTimeout = 30000
                                        // Redirects are not followed, so a 3xx response falls into
                                        // the rejected branch below.
                                        connection.instanceFollowRedirects = false
                                        // Asking for identity encoding keeps Content-Length and
                                        // the bytes read equal to the bytes stored in the file.
                                        connection.setRequestProperty("Accept-Encoding", "identity")
                                        val resuming = offset > 0L
                                        if (resuming) {
                                            connection.setRequestProperty("Range", "bytes=$offset-")
                                        }
                                        try {
                                            val code = connection.responseCode
                                            val contentLength = connection.contentLengthLong
                                            val accepted = when {
                                                code == 200 -> {
                                                    // An unknown length (-1) is accepted. A declared
                                                    // length other than the full size is rejected before
                                                    // anything is read.
                                                    if (contentLength >= 0L && contentLength != expectedSize) {
                                                        false
                                                    } else {
                                                        // The server ignored the range; start over.
                                                        if (resuming) {
                                                            partFile.delete()
                                                            digest.reset()
                                                            resumer.length = 0L
                                                        }
                                                        true
                                                    }
                                                }
                                                // The response is rejected when it is neither 200
                                                // nor 206, or when it is a 206 to a request without
                                                // a range. A 416 means the local offset is unusable,
                                                // so the partial is dropped and the next mirror
                                                // starts from zero.
                                                code != 206 || !resuming -> {
                                                    if (code == 416) {
                                                        partFile.delete()
                                                        digest.reset()
                                                        resumer.length = 0L
                                                    }
                                                    false
                                                }
                                                else -> {
                                                    val contentRange =
                                                        connection.getHeaderField("Content-Range")?.trim() ?: ""
                                                    // With offset 1000 and size 5000, the header must
                                                    // read "bytes 1000-4999/5000", and any declared
                                                    // length must be 4000.
                                                    contentRange.equals(
                                                        "bytes " + offset + "-" + (expectedSize - 1L) + "/" + expectedSize,
                                                        ignoreCase = true,
                                                    ) && !(contentLength >= 0L && contentLength != expectedSize - offset)
                                                }
                                            }
                                            if (accepted) {
                                                connection.inputStream.use { input ->
                                                    FileOutputStream(partialPath, true).use { out ->
                                                        val buffer = ByteArray(65536)
                                                        var overflow = false
                                                        while (true) {
                                                            val read = input.read(buffer)
                                                            if (read < 0) break
                                                            // A chunk that would push the file past the expected
                                                            // size is not written. The attempt then fails, but
                                                            // the bytes written so far are kept.
                                                            if (resumer.length + read > expectedSize) {
                                                                overflow = true
                                                                break
                                                            }
                                                            out.write(buffer, 0, read)
                                                            digest.update(buffer, 0, read)
                                                            resumer.length += read.toLong()
                                                            progress(resumer.length, expectedSize)
                                                        }
                                                        overflow
                                                    }
                                                }.let { overflow -> !overflow && resumer.length == expectedSize }
                                            } else {
                                                false
                                            }
                                        } catch (e: Exception) {
                                            false
                                        } finally {
                                            connection.disconnect()
                                        }
                                    }
                                    if (completed) {
                                        attemptResult = DownloadResult(fallbacks[index], resumer.hexDigest())
                                        val host = try {
                                            // The host string is only used in the log line. A
                                            // missing authority or an unparsable URL shows as "?".
                                            URI(fallbacks[index]).rawAuthority ?: "?"
                                        } catch (e: Exception) {
                                            "?"
                                        }
                                        log.log("downloaded from " + host)
                                        break@rounds
                                    }
                                    reached = resumer.length
                                    // Stay on a mirror while it makes progress.
                                    if (reached > reachedBefore) {
                                        progressed = true
                                    } else {
                                        index++
                                        reached = reachedBefore
                                    }
                                }
                                if (progressed) {
                                    failedRounds = 0
                                    continue
                                }
                                failedRounds++
                                if (failedRounds < 3) {
                                    Thread.sleep(2000L)
                                    continue
                                }
                            }
                            // With no mirror paths at all, nothing is logged, and the attempt ends
                            // at once with whatever partial is on disk.
                            if (fallbacks.isNotEmpty()) {
                                log.log(
                                    "download stopped at " + UpdateChecker.percent(resumer.length, expectedSize) +
                                        "%; kept for the next try"
                                )
                            }
                            attemptResult = null
                            break
                        }
                    } else {
                        // An earlier run already got the whole file; finalize straight away.
                        attemptResult = DownloadResult(null, resumer.hexDigest())
                    }
                    if (attemptResult != null) {
                        // Accept only a file of the expected size and SHA-256.
                        if (partialPath.length() == expectedSize && attemptResult.second == expected) {
                            // renameTo reports failure with false. In that case the partial is
                            // deleted and the method falls through to return no download.
                            if (partialPath.renameTo(target)) {
                                downloaded = DownloadResult(target, attemptResult.first as String?, 8)
                                break
                            }
                            partialPath.delete()
                        } else {
                            partialPath.delete()
                            log.log("the downloaded file did not match" + if (restart) "; once more from the start" else "")
                            if (restart) {
                                restart = false
                                continue
                            }
                        }
                    }
                    downloaded = null
                    break
                }
            }
            // Yields null when nothing was downloaded. Otherwise the entry pairs the possibly
            // refreshed info and the final file with the mirror URL it came from, or the fixed
            // fallback URL.
            downloaded?.let { FileEntry(info, it.first as File, it.second as String? ?: firstMirror) }
        }
        // first: code input, second: SignInScreen, third: new password input -- react to every keystroke.
        else -> {
            val codeInput = first as EditText
            val screen = second as SignInScreen
            val passwordInput: View = third as EditText
            val text: String = arg as String
            // The cursor is shown only while the field holds text.
            codeInput.isCursorVisible = text.length > 0
            // This runs on every change of the text, before the focus check.
            screen.pendingJob()
            // The sixth character moves focus to the new-password field, but only while the code
            // field still has focus, so programmatic edits elsewhere don't steal focus.
            if (text.length == 6 && codeInput.hasFocus()) passwordInput.requestFocus()
            Unit
        }
    }

    /** Whether [file] has [size] bytes and the lowercase hex SHA-256 [sha256]. */
    private fun verifyExisting(file: File, size: Long, sha256: String?): Boolean {
        // The cheap size check comes first, so a file of the wrong length is never hashed.
        if (!file.isFile || file.length() != size) return false
        val digest = MessageDigest.getInstance("SHA-256")
        return try {
            FileInputStream(file).use { stream ->
                val buffer = ByteArray(65536)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // "%02x" on a Byte prints two lowercase hex digits even for negative bytes. A null
            // expected hash therefore never matches.
            digest.digest().joinToString("") { "%02x".format(it) } == sha256
        } catch (e: Exception) {
            // Read errors count as a failed check, and the caller then deletes the file and
            // downloads again.
            false
        }
    }

    /**
     * Each constant documents the argument and result type that invoke expects for that kind.
     */
    companion object {
        /** Takes a [StatusInput] and returns `Unit`. */
        const val KIND_WIDGET_APPLY = 0
        /** Takes the remaining usage as a `Long` and returns the label `String`. */
        const val KIND_USAGE_SUFFIX = 1
        /** Takes a progress callback and returns the downloaded [FileEntry] or `null`. */
        const val KIND_UPDATE_DOWNLOAD = 2
    }
}
