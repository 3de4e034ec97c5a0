package ru.wellenor.vpn

/**
 * Upload phase: curUp fills both the current and upload slots.
 */
class UploadProgressReporter(private val onProgress: (String, Double, Int?, Double?, Double?, Int?) -> Unit, private val curUp: Double, private val bestPing: Int?, private val finalDownMbps: Double?, private val jitterMs: Int?) : () -> Unit {
    override fun invoke() {
        onProgress.invoke("ОТДАЧА...", curUp, this.bestPing, this.finalDownMbps, curUp, this.jitterMs)
    }
}
