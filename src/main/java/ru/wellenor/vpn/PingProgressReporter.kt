package ru.wellenor.vpn

import kotlin.jvm.internal.Ref

internal class PingProgressReporter(
    private val onProgress: (String, Double, Long?, Double?, Double?, Long?) -> Unit,
    private val bestPing: Ref.ObjectRef<Long?>,
    private val jitterMs: Ref.ObjectRef<Long?>,
) : () -> Unit {
    override operator fun invoke() {
        // Loading phase: the gauge shows 0.0, and only ping and jitter are known. Both are read
        // when this is invoked.
        onProgress("ЗАГРУЗКА...", 0.0, bestPing.element, null, null, jitterMs.element)
    }
}
