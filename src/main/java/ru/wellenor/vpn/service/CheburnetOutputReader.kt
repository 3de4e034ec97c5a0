/*
 * Runs as a thread body that copies the Cheburnet process's stdout into the service log, one
 * trimmed non-blank line at a time, until the stream ends; a read error ends it silently.
 */
package ru.wellenor.vpn.service

internal class CheburnetOutputReader(
    private val proc: Process,
    private val service: UwUVpnService,
) : () -> Unit {
    override fun invoke() {
        try {
            proc.inputStream.bufferedReader().use { reader ->
                for (line in reader.lineSequence()) {
                    val trimmed = line.trim()
                    if (trimmed.isNotEmpty()) service.logEvent("Cheburnet: $trimmed")
                }
            }
        } catch (e: Exception) {}
    }
}
