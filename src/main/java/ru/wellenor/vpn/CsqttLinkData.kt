/*
 * Parsed link fields; every field after host and port has a default.
 */
package ru.wellenor.vpn

data class CsqttLinkData(
    val host: String,
    val port: Int,
    val password: String = "",
    val hashes: List<String> = emptyList(),
    val power: Int? = null
)
