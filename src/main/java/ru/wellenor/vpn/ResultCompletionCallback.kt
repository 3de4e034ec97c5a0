package ru.wellenor.vpn

import kotlin.jvm.internal.Ref

internal class ResultCompletionCallback(
    private val onComplete: (Long?, Double?, Double?, Long?, String?) -> Unit,
    private val bestPing: Ref.ObjectRef<Long?>,
    private val finalDownMbps: Ref.ObjectRef<Double?>,
    private val finalUpMbps: Ref.ObjectRef<Double?>,
    private val jitterMs: Ref.ObjectRef<Long?>,
    private val errMsg: Ref.ObjectRef<String?>,
) : () -> Unit {
    override operator fun invoke() {
        onComplete(
            bestPing.element,
            finalDownMbps.element,
            finalUpMbps.element,
            jitterMs.element,
            if (finalDownMbps.element == null) errMsg.element else null,
        )
    }
}
