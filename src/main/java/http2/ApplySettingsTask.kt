package http2

import java.io.IOException
import kotlin.jvm.internal.Ref
import tasks.Task

class ApplySettingsTask(
    name: String,
    @JvmField val reader: ConnectionReader,
    @JvmField val settings: Http2Settings,
) : Task(true, name) {
    @JvmField
    val clearPrevious: Boolean = false

    override fun runOnce(): Long {
        val clearPrevious = this.clearPrevious
        var newSettings: Http2Settings = this.settings
        val settingsRef = Ref.ObjectRef<Http2Settings>()
        val connection = this.reader.connection
        val delta: Long
        val streamsToNotify: Array<Stream>?
        synchronized(connection.writer) {
            synchronized(connection) {
                val previous: Http2Settings = connection.peerSettings
                if (!clearPrevious) {
                    // Previous settings first, then new ones, so new values override and unset
                    // ones keep their old value.
                    val merged = Http2Settings()
                    merged.merge(previous)
                    merged.merge(newSettings)
                    newSettings = merged
                }
                settingsRef.element = newSettings
                // Example: previous 65535, new 131072, delta 65537 added to each stream's
                // writeLimit. A smaller new window gives a negative delta.
                delta = newSettings.initialWindowSize().toLong() - previous.initialWindowSize()
                // The snapshot is taken under the lock, so the loop below runs without it.
                streamsToNotify = if (delta != 0L && !connection.streams.isEmpty()) {
                    connection.streams.values.toTypedArray()
                } else {
                    null
                }
                connection.peerSettings = settingsRef.element
                connection.listenerQueue.schedule(
                    ListenerTask(connection.connectionName + " onSettings", connection, settingsRef, 0),
                    0L
                )
            }
            try {
                connection.writer.applyAndAckSettings(settingsRef.element)
            } catch (e: IOException) {
                // The new settings stay stored even if the ACK fails.
                connection.failConnection(e)
            }
        }
        if (streamsToNotify != null) {
            for (stream in streamsToNotify) {
                synchronized(stream) {
                    stream.writeLimit += delta
                    // Waiting writers are woken only when the limit grows.
                    if (delta > 0L) {
                        (stream as java.lang.Object).notifyAll()
                    }
                }
            }
        }
        return -1L
    }
}
