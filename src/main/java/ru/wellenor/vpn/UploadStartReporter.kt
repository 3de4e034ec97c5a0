/*
 * Signals the start of the upload phase. The gauge keeps the final download speed, or 0.0 when
 * that speed is null.
 */
package ru.wellenor.vpn

internal class UploadStartReporter(
    private val onProgress: (String, Double, Int?, Double?, Double?, Int?) -> Unit,
    private val finalDownMbps: Double?,
    private val bestPing: Int?,
    private val jitterMs: Int?,
) : () -> Unit {
    override operator fun invoke() {
        onProgress("ОТДАЧА...", finalDownMbps ?: 0.0, bestPing, finalDownMbps, null, jitterMs)
    }
}
