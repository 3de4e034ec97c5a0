package ru.wellenor.vpn

import kotlin.jvm.internal.Ref

internal class DownloadProgressReporter(
    private val onProgress: (String, Double, Long?, Double?, Double?, Long?) -> Unit,
    private val finalDownMbps: Ref.ObjectRef<Double?>,
    private val bestPing: Ref.ObjectRef<Long?>,
    private val jitterMs: Ref.ObjectRef<Long?>,
) : () -> Unit {
    override operator fun invoke() {
        // Upload phase: the gauge shows 0.0 while the download result is null. The download slot
        // is passed as is.
        onProgress("ОТДАЧА...", finalDownMbps.element ?: 0.0, bestPing.element, finalDownMbps.element, null, jitterMs.element)
    }
}
