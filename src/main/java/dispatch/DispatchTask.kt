/*
 * Wraps a code, a kind selector, a target and a payload in one Runnable, so several kinds of
 * deferred work share one task type. When it runs, the kind decides how the target and payload are
 * cast and where the code is sent.
 */
package dispatch

import ru.wellenor.vpn.MainActivity
import ru.wellenor.vpn.SpeedTestTask
import kotlin.jvm.internal.Ref

class DispatchTask(
    @JvmField val code: Int,
    @JvmField val kind: Int,
    @JvmField val target: Any?,
    @JvmField val payload: Any?,
) : Runnable {
    override fun run() {
        // Kinds 0 and 1 pass code and payload to a callback. Kind 2 treats code as an IP-check
        // sequence number and payload as a holder of the address string. Any other kind goes to
        // SpeedTestTask.runIfCurrent, with the payload as the action.
        when (kind) {
            0 -> (target as CallbackHolder).callback.onResult(code, payload)
            1 -> (target as ResultCallback).onResult(code, payload)
            2 -> {
                val activity = target as MainActivity
                @Suppress("UNCHECKED_CAST")
                val ref = payload as Ref.ObjectRef<String>
                
                // Only show the IP if this check is still the latest one and the VPN is not active.
                if (code == activity.ipCheckSeq.get() && !activity.isFinishing && !activity.isDestroyed) {
                    if (!activity.vpnActive) {
                        activity.retryCount.set(0)
                        // Passes a fixed country label together with the address.
                        activity.updateIpInfo(ref.element as String, "Россия")
                    }
                }
            }
            else -> SpeedTestTask.runIfCurrent(target as MainActivity, code, payload as () -> Unit)
        }
    }
}
