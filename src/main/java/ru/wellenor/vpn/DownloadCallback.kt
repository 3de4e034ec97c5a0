/*
 * Streams an update file from an OkHttp response to disk while reporting progress, then checks the
 * file's SHA-256 against an expected hex string. onResponse runs its stages in order: status
 * check, host check, size-capped copy, length check, hashing, then a final cancel check. onFailure
 * covers calls that never produced a response. Every ending path resets the activity's
 * updateInProgress, updateCall and updateDialog fields. Cancellation, errors during copying or
 * hashing, and a hash mismatch also delete the file. Each dialog change is posted through
 * activity.runOnUiThread with a runnable that receives the stored dialog.
 */
package ru.wellenor.vpn

import android.app.Dialog
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import okhttp3.Callback
import okhttp3.Response
import okhttp3.Call
import tasks.ActivityDialogRunnable

class DownloadCallback(
    val activity: MainActivity,
    dialog: TrackedDialog,
    val file: File,
    val expectedHash: String,
    val progressBar: ProgressBar,
    val percentText: TextView,
    val sizeText: TextView,
    val statusText: TextView,
) : Callback {
    /**
     * Kept as the Dialog supertype, and every runnable posted below receives this field rather
     * than the TrackedDialog parameter.
     */
    val dialog: Dialog = dialog

    override fun onResponse(
        call: Call,
        response: Response,
    ) {
        // response.use closes the response on every exit from this block, including the returns
        // from inside the copy loop.
        response.use { resp ->
            if (!resp.isSuccessful) {
                // Every terminal path clears the three update fields. When call.isCanceled() is true, the
                // partial file is removed and no dialog is shown.
                if (call.isCanceled()) {
                    activity.updateInProgress = false
                    activity.updateCall = null
                    activity.updateDialog = null
                    try {
                        file.delete()
                    } catch (e: Exception) {
                        // best-effort cleanup
                    }
                } else {
                    activity.updateInProgress = false
                    activity.updateCall = null
                    activity.updateDialog = null
                    activity.runOnUiThread(ChangelogDialogTask(activity, call, dialog, resp, 1))
                }
                return
            }

            // Only accept responses served by the expected update hosts
            val finalUrl = resp.request.url.host.lowercase()
            // The host comes from the request that produced this response, so a redirect to any
            // other host ends here. The match is exact, so no other subdomain passes.
            val trustedDomain = finalUrl == "mirror.vpnhost.example" || finalUrl == "vpnhost.example"
            if (!trustedDomain) {
                if (call.isCanceled()) {
                    activity.updateInProgress = false
                    activity.updateCall = null
                    activity.updateDialog = null
                    try {
                        file.delete()
                    } catch (e: Exception) {
                    }
                } else {
                    activity.updateInProgress = false
                    activity.updateCall = null
                    activity.updateDialog = null
                    activity.runOnUiThread(MultiTaskRunnable(activity, call, dialog, 4))
                }
                return
            }

            try {
                val body = resp.body ?: throw IOException("NET-03")
                val total = body.contentLength()
                // contentLength is -1 when the length is unknown, and -1 passes this cap. The
                // per-read check in the loop covers that case. The limit is 104,857,600 bytes.
                if (total > 100 * 1024 * 1024) throw IOException("SEC-02")
                var downloaded = 0L
                var lastPercent = -1
                // For example, a total of 10,485,760 bytes gives "10.0", and an unknown length
                // shows "?".
                val totalMb = if (total > 0L) String.format(Locale.US, "%.1f", total / 1048576.0) else "?"
                val fis = body.byteStream()

                fis.use { ins ->
                    FileOutputStream(file).use { fos ->
                        val buf = ByteArray(65536)
                        while (true) {
                            val n = ins.read(buf)
                            if (n == -1) break
                            // Cancellation is checked after each read. The return leaves
                            // onResponse entirely, and the enclosing use blocks close both streams
                            // on the way out.
                            if (call.isCanceled()) {
                                activity.updateInProgress = false
                                activity.updateCall = null
                                activity.updateDialog = null
                                try {
                                    file.delete()
                                } catch (e: Exception) {
                                }
                                return
                            }
                            downloaded += n.toLong()
                            // The count is checked before the write, so the chunk that crosses the
                            // limit is never written and the file stays at or below 100 MiB.
                            if (downloaded > 100 * 1024 * 1024) throw IOException("SEC-02")
                            fos.write(buf, 0, n)
                            if (total > 0L) {
                                // This is integer math: 5,242,880 of 10,485,760 bytes gives 50. An
                                // update is posted only when the whole percent changes, so at most
                                // 101 posts are made.
                                val percent = (100 * downloaded / total).toInt()
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    val mb = String.format(Locale.US, "%.1f", downloaded / 1048576.0)
                                    activity.runOnUiThread(
                                        DownloadProgressUpdater(
                                            activity, dialog, progressBar, percent,
                                            percentText, sizeText, mb, totalMb, statusText,
                                        ),
                                    )
                                }
                            } else if (downloaded % 524288 < 65536) {
                                // Unknown length: report the downloaded size roughly every 512 KB
                                val mb = String.format(Locale.US, "%.1f", downloaded / 1048576.0)
                                // This posts when the running total falls within 64 KB after a
                                // multiple of 524,288. For example, 524,288 passes and 589,824
                                // does not. No read exceeds the window's size, so no window is
                                // skipped, but short reads can post more than once in one window.
                                activity.runOnUiThread(PingTask(activity, dialog, sizeText, mb, statusText, 1))
                            }
                        }
                    }
                }

                // This check applies only when the length was declared. A stream that ends early
                // leaves downloaded below total and is reported as NET-03.
                if (total > 0L && downloaded != total) {
                    file.delete()
                    throw IOException("NET-03")
                }

                // This is posted before hashing starts, and hashing reads the finished file back
                // from disk.
                activity.runOnUiThread(MultiTaskRunnable(activity, dialog, statusText, 5))

                val digest = MessageDigest.getInstance("SHA-256")
                FileInputStream(file).use { ins ->
                    val buf = ByteArray(8192)
                    while (true) {
                        val n = ins.read(buf)
                        if (n == -1) break
                        digest.update(buf, 0, n)
                    }
                }
                // Each byte becomes two lowercase hex digits, giving 64 characters. expectedHash
                // is trimmed and matched ignoring case.
                val actualHash = digest.digest().joinToString("") { "%02x".format(it) }
                if (!actualHash.equals(expectedHash.trim(), ignoreCase = true)) {
                    activity.updateInProgress = false
                    activity.updateCall = null
                    activity.updateDialog = null
                    file.delete()
                    activity.runOnUiThread(ActivityDialogRunnable(activity, 6, dialog))
                    return
                }

                // A cancel that arrives during hashing still discards the file, even after it has
                // passed verification.
                if (call.isCanceled()) {
                    activity.updateInProgress = false
                    activity.updateCall = null
                    activity.updateDialog = null
                    try {
                        file.delete()
                    } catch (e: Exception) {
                    }
                } else {
                    activity.updateInProgress = false
                    activity.updateCall = null
                    activity.updateDialog = null
                    activity.runOnUiThread(PingTask(activity, call, statusText, dialog, file, 2))
                }
            } catch (e: Exception) {
                activity.updateInProgress = false
                activity.updateCall = null
                activity.updateDialog = null
                try {
                    file.delete()
                } catch (deleteError: Exception) {
                }
                if (!call.isCanceled()) {
                    val message = e.message
                    // Only the two codes thrown above keep their own label. Any other exception,
                    // such as a failed file write, maps to [FS-02].
                    val errorCode =
                        if (message == "SEC-02") {
                            "[SEC-02]"
                        } else if (message == "NET-03") {
                            "[NET-03]"
                        } else {
                            "[FS-02]"
                        }
                    activity.runOnUiThread(UpdateFailureNotifier(activity, dialog, errorCode, 0))
                }
            }
        }
    }

    override fun onFailure(
        call: Call,
        e: IOException,
    ) {
        // The fields are cleared even when call.isCanceled() is true and nothing is shown.
        activity.updateInProgress = false
        activity.updateCall = null
        activity.updateDialog = null
        if (call.isCanceled()) return
        // Only an IOException whose message is exactly SEC-03 is told apart, and every other
        // failure is reported as [NET-01].
        val errorCode = if (e.message == "SEC-03") "[SEC-03]" else "[NET-01]"
        activity.runOnUiThread(UpdateFailureNotifier(activity, dialog, errorCode, 1))
    }
}
