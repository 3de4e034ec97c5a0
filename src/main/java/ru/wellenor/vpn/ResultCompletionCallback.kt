/*
 * Sends the final test results to onComplete in one call. The error message is passed only when no
 * download speed was measured; otherwise it is null.
 */
package ru.wellenor.vpn

internal class ResultCompletionCallback(
    private val onComplete: (Int?, Double?, Double?, Int?, String?) -> Unit,
    private val bestPing: Int?,
    private val finalDownMbps: Double?,
    private val finalUpMbps: Double?,
    private val jitterMs: Int?,
    private val errMsg: String?,
) : () -> Unit {
    override operator fun invoke() {
        onComplete(
            bestPing,
            finalDownMbps,
            finalUpMbps,
            jitterMs,
            if (finalDownMbps == null) errMsg else null,
        )
    }
}
