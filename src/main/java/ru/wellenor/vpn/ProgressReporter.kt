package ru.wellenor.vpn

import kotlin.jvm.internal.Ref

/**
 * Upload phase: curUp fills both the current and upload slots. The refs are read only when
 * invoked.
 */
class ProgressReporter(private val onProgress: (String, Double, Double?, Double?, Double, Double?) -> Unit, private val curUp: Double, private val bestPing: Ref.ObjectRef<Double?>, private val finalDownMbps: Ref.ObjectRef<Double?>, private val jitterMs: Ref.ObjectRef<Double?>) : () -> Unit {
    override fun invoke() {
        onProgress.invoke("ОТДАЧА...", curUp, this.bestPing.element, this.finalDownMbps.element, curUp, this.jitterMs.element)
    }
}
