/*
 * Holds one parsed rules set; every field defaults to empty or zero, the value
 * RemoteSmartRulesManager returns when no usable cache exists.
 */
package ru.wellenor.vpn.util

data class SmartRulesData(
    val version: Int = 0,
    val updatedAt: String = "",
    val domainStrategy: String = "",
    val directDomains: List<String> = emptyList(),
    val directIps: List<String> = emptyList(),
    val proxyDomains: List<String> = emptyList(),
    val proxyIps: List<String> = emptyList(),
    val blockDomains: List<String> = emptyList(),
    val blockIps: List<String> = emptyList(),
    val csqttHashes: List<String> = emptyList(),
)
