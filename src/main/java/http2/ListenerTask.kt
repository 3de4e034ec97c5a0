package http2

import java.io.IOException
import kotlin.jvm.internal.Ref
import platform.PlatformLog
import tasks.Task

class ListenerTask(
    name: String,
    @JvmField val connection: Connection,
    @JvmField val subject: Any?,
    @JvmField val event: Int,
) : Task(true, name) {

    /**
     * Event 0 delivers peer settings, and any other value delivers a new stream.
     */
    override fun runOnce(): Long {
        when (this.event) {
            0 -> {
                val connection = this.connection
                // subject is the Ref filled by ApplySettingsTask under the connection lock.
                connection.listener.onSettings(connection, (this.subject as Ref.ObjectRef<*>).element as Http2Settings)
                return -1L
            }
            else -> {
                try {
                    this.connection.listener.onStream(this.subject as Stream)
                } catch (e: IOException) {
                    // A listener IOException is not rethrown. It is logged, and the stream is
                    // closed with PROTOCOL_ERROR, ignoring any failure to close.
                    PlatformLog.log("Http2Connection.Listener failure for " + this.connection.connectionName, 4, e)
                    try {
                        (this.subject as Stream).close(Http2ErrorCode.PROTOCOL_ERROR, e)
                    } catch (e1: IOException) {
                    }
                }
                return -1L
            }
        }
    }
}
