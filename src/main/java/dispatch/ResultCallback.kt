package dispatch

/** Receives a result code and its payload (DispatchTask kinds 0 and 1). */
fun interface ResultCallback {
    fun onResult(code: Int, payload: Any?)
}

/** Holds the callback that DispatchTask kind 0 hands a result to. */
class CallbackHolder(@JvmField val callback: ResultCallback)
