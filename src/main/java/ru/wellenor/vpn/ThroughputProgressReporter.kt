/*
 * Reports a download progress tick. It passes curMbps twice, as the gauge value and in the
 * download slot, and leaves upload null.
 */
package ru.wellenor.vpn

internal class ThroughputProgressReporter(
    private val onProgress: (String, Double, Int?, Double?, Double?, Int?) -> Unit,
    private val curMbps: Double,
    private val bestPing: Int?,
    private val jitterMs: Int?,
) : () -> Unit {
    override operator fun invoke() {
        onProgress("ЗАГРУЗКА...", curMbps, bestPing, curMbps, null, jitterMs)
    }
}
