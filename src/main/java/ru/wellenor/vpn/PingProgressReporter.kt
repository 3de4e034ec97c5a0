package ru.wellenor.vpn

internal class PingProgressReporter(
    private val onProgress: (String, Double, Int?, Double?, Double?, Int?) -> Unit,
    private val bestPing: Int?,
    private val jitterMs: Int?,
) : () -> Unit {
    override operator fun invoke() {
        // Loading phase: the gauge shows 0.0, and only ping and jitter are known.
        onProgress("ЗАГРУЗКА...", 0.0, bestPing, null, null, jitterMs)
    }
}
