package ru.wellenor.vpn

import kotlin.jvm.internal.Ref

internal class ThroughputProgressReporter(
    private val onProgress: (String, Double, Long?, Double?, Double?, Long?) -> Unit,
    private val curMbps: Double,
    private val bestPing: Ref.ObjectRef<Long?>,
    private val jitterMs: Ref.ObjectRef<Long?>,
) : () -> Unit {
    override operator fun invoke() {
        // curMbps fills both the gauge and the download slot. The upload slot stays null.
        onProgress("ЗАГРУЗКА...", curMbps, bestPing.element, curMbps, null, jitterMs.element)
    }
}
